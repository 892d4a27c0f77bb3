/*
 * Stand-in for the chat server (stubs/, see README): XMPP on 127.0.0.1:5222 for
 * chat.facebook.com, part of the StandInServer process. It offers only the X-FACEBOOK-PLATFORM
 * SASL mechanism and no TLS, checks the access token of the response, binds the resource and
 * opens the session, and hands each chat message to the StandInServer.
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ChatServer {
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final Pattern STREAM = Pattern.compile("(?s)^\\s*(<\\?xml[^>]*\\?>\\s*)?<stream:stream[^>]*>");
	private static final Pattern ELEMENT = Pattern.compile("(?s)^\\s*<(\\w+)([^>]*?)(/>|>(.*?)</\\1>)");
	private final StandInServer graph;

	ChatServer(StandInServer graph) {
		this.graph = graph;
	}

	void start() throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.bind(new InetSocketAddress("127.0.0.1", 5222));
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					new Thread(() -> session(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "chat");
		t.start();
	}

	/**
	 * One connection: reads the client's stream element by element and answers each.
	 */
	private void session(Socket s) {
		try (s) {
			Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			StringBuilder buf = new StringBuilder();
			String nonce = UUID.randomUUID().toString();
			boolean signedIn = false;
			char[] chunk = new char[4096];
			int n;
			while ((n = in.read(chunk)) > 0) {
				buf.append(chunk, 0, n);
				while (true) {
					Matcher m;
					if ((m = STREAM.matcher(buf)).find()) {
						send(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
								+ " id='" + UUID.randomUUID() + "' from='chat.facebook.com' version='1.0'><stream:features>"
								+ (signedIn ? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
										: "<mechanisms xmlns='" + SASL + "'><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>")
								+ "</stream:features>");
					} else if (buf.toString().trim().startsWith("</stream:stream>")) {
						send(out, "</stream:stream>");
						return;
					} else if ((m = ELEMENT.matcher(buf)).find()) {
						// Every iq gets an empty result, or the bind answer, and elements other
						// than auth, response, iq and message, such as presence, are dropped
						// without a reply. An XMPP server instead answers an iq it does not
						// support with an error.
						String name = m.group(1), attrs = m.group(2), body = m.group(4) == null ? "" : m.group(4);
						if (name.equals("auth"))
							send(out, attrs.contains("X-FACEBOOK-PLATFORM") ? "<challenge xmlns='" + SASL + "'>"
									+ Base64.getEncoder().encodeToString(("version=1&method=auth.xmpp_login&nonce=" + nonce).getBytes(StandardCharsets.UTF_8))
									+ "</challenge>" : "<failure xmlns='" + SASL + "'><invalid-mechanism/></failure>");
						else if (name.equals("response")) {
							Map<String, String> r = params(new String(Base64.getDecoder().decode(body.trim()), StandardCharsets.UTF_8));
							signedIn = nonce.equals(r.get("nonce")) && graph.tokenValid(r.get("access_token"));
							send(out, signedIn ? "<success xmlns='" + SASL + "'/>" : "<failure xmlns='" + SASL + "'><not-authorized/></failure>");
						} else if (name.equals("iq"))
							send(out, "<iq type='result' id='" + attr(attrs, "id") + "'>"
									+ (body.contains("xmpp-bind") ? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>-" + graph.me()
											+ "@chat.facebook.com/Smack</jid></bind>" : "")
									+ "</iq>");
						else if (name.equals("message") && signedIn) {
							Matcher b = Pattern.compile("(?s)<body>(.*?)</body>").matcher(body);
							Matcher to = Pattern.compile("^-?(\\w+)@").matcher(attr(attrs, "to"));
							// A message is only stored through the StandInServer and is never
							// delivered on any connection, unlike a chat server, which routes it
							// to the recipient.
							if (b.find() && to.find())
								graph.chat(to.group(1), unescape(b.group(1)));
						}
					} else
						break;
					buf.delete(0, m.end());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void send(OutputStream out, String xml) throws IOException {
		out.write(xml.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static String attr(String attrs, String name) {
		Matcher m = Pattern.compile(name + "=[\"']([^\"']*)[\"']").matcher(attrs);
		return m.find() ? m.group(1) : "";
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static Map<String, String> params(String s) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return p;
	}
}
