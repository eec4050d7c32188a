package com.xo.worktime;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.buffer.IoBufferWrapper;
import org.apache.mina.core.buffer.SimpleBufferAllocator;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.roster.RosterException;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainerImpl;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.server.components.ComponentStanzaProcessor;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the XMPP server: Apache Vysper, in-process, listening on 127.0.0.1 at a free port,
 * with TLS from a key store made at start with keytool. Its domain, users and what their private
 * XML storage holds come from a data file (stubs/data/xmpp.xml): a root {@code <xmpp domain="...">}
 * with {@code <user name="..." password="...">} children, whose own children are that user's
 * private data. Besides Vysper's core (login, roster, presence, messages; a removed roster contact
 * is taken out here, which Vysper 0.7's roster manager leaves) it serves private XML
 * storage (jabber:iq:private, kept per user and element) and publish-subscribe nodes on
 * pubsub.DOMAIN (create, unless node creation is forbidden, and subscribe, which answers
 * item-not-found with the legacy code 404 for a node not created), the two written here since Vysper 0.7's answer neither, and it remembers
 * each client's state indication (XEP-0352 active/inactive). Vysper's multi-user chat serves rooms
 * on conference.DOMAIN, made at their first join.
 */
public class XmppServerStub extends DefaultModule implements Component {

	private final String domain;
	private final XMPPServer server;
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	/** Private data by "user/element namespace". */
	private final Map<String, XMLElement> privateData = new ConcurrentHashMap<String, XMLElement>();
	private final Set<String> nodes = ConcurrentHashMap.newKeySet();
	/** The last client state (XEP-0352) by bare JID. */
	private final Map<String, String> clientStates = new ConcurrentHashMap<String, String>();
	private ComponentStanzaProcessor pubsub;
	/** Whether pubsub refuses to create nodes (forbidden), as a server that keeps that to its admins. */
	public volatile boolean nodeCreationForbidden;
	private final Conference conference = new Conference("rooms");

	public XmppServerStub(File data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(data).getDocumentElement();
		domain = root.getAttribute("domain");
		MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry() {
			{
				overridePolicy = OverridePolicy.ACCEPT;
				add(new Rosters());
			}
		};
		AccountManagement accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
		RosterManager rosters = (RosterManager) registry.retrieve(RosterManager.class);
		NodeList users = root.getElementsByTagName("user");
		for (int i = 0; i < users.getLength(); i++) {
			Element user = (Element) users.item(i);
			String jid = user.getAttribute("name") + "@" + domain;
			accounts.addUser(EntityImpl.parseUnchecked(jid), user.getAttribute("password"));
			for (String contact : user.getAttribute("roster").split(" ")) {
				if (contact.length() > 0) {
					rosters.addContact(EntityImpl.parseUnchecked(jid), new RosterItem(EntityImpl.parseUnchecked(contact + "@" + domain), SubscriptionType.BOTH));
				}
			}
			for (Node n = user.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					XMLElement e = toElement((Element) n);
					privateData.put(jid + "/" + e.getName() + " " + e.getNamespaceURI(), e);
				}
			}
		}
		// MINA 2.0.2's SslFilter predates TLS 1.3 and now and then stalls on its handshakes.
		System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
		// Tests with Robolectric's Conscrypt put it first among the JVM's providers; it stalls both
		// ends' handshakes here, so they use the JDK's own.
		java.security.Security.removeProvider("Conscrypt");
		// Its SslHandler also gives its output buffer a minimum capacity of 0, and shrinking such a
		// buffer that holds nothing loops forever; buffers here keep a minimum capacity of 1.
		IoBuffer.setAllocator(new SimpleBufferAllocator() {
			@Override
			public IoBuffer allocate(int capacity, boolean direct) {
				return new IoBufferWrapper(super.allocate(capacity, direct)) {
					@Override
					public IoBuffer minimumCapacity(int minimumCapacity) {
						return super.minimumCapacity(Math.max(1, minimumCapacity));
					}
				};
			}
		});
		server = new XMPPServer(domain);
		server.setStorageProviderRegistry(registry);
		server.setTLSCertificateInfo(new FileInputStream(keyStore()), "changeit");
		server.addEndpoint(new LocalEndpoint());
		server.start();
		server.addModule(this);
		server.addModule(new MUCModule("conference", conference));
	}

	public String getDomain() {
		return domain;
	}

	public int getPort() {
		return ((InetSocketAddress) acceptor.getLocalAddress()).getPort();
	}

	/** @return "active" or "inactive" as a client of that user (bare JID) last said, or null */
	public String getClientState(String jid) {
		return clientStates.get(jid);
	}

	public void stop() {
		server.stop();
	}

	/** Drops a room with its occupants, untold, as a restart of the server does. */
	public void dropRoom(String jid) {
		conference.deleteRoom(EntityImpl.parseUnchecked(jid));
	}

	@Override
	public String getName() {
		return "stand-in private storage and pubsub";
	}

	@Override
	public String getVersion() {
		return "1";
	}

	@Override
	public void initialize(ServerRuntimeContext context) {
		super.initialize(context);
		pubsub = new ComponentStanzaProcessor(context);
		pubsub.addHandler(new PubSubHandler());
	}

	@Override
	protected void addHandlerDictionaries(List<HandlerDictionary> dictionaries) {
		dictionaries.add(new NamespaceHandlerDictionary("jabber:iq:private", new PrivateDataHandler()));
		dictionaries.add(new NamespaceHandlerDictionary("urn:xmpp:csi:0", new ClientStateHandler()));
	}

	@Override
	public String getSubdomain() {
		return "pubsub";
	}

	@Override
	public StanzaProcessor getStanzaProcessor() {
		return pubsub;
	}

	private static XMLElement toElement(Element e) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			if (!"xmlns".equals(map.item(i).getNodeName())) {
				attributes.add(new Attribute(map.item(i).getNodeName(), map.item(i).getNodeValue()));
			}
		}
		List<XMLFragment> children = new ArrayList<XMLFragment>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				children.add(toElement((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0) {
				children.add(new XMLText(n.getNodeValue().trim()));
			}
		}
		return new XMLElement(e.getNamespaceURI(), e.getLocalName(), null, attributes, children);
	}

	private static boolean hasNamespace(Stanza stanza, String namespace) {
		XMLElement child = stanza.getFirstInnerElement();
		return child != null && namespace.equals(child.getNamespaceURI());
	}

	/** Vysper 0.7's rosters in memory, but a removed contact is taken out, which Vysper's leaves. */
	private static class Rosters extends MemoryRosterManager {
		@Override
		public void removeContact(Entity user, Entity contact) throws RosterException {
			for (Iterator<RosterItem> items = retrieve(user).iterator(); items.hasNext();) {
				if (items.next().getJid().getBareJID().equals(contact.getBareJID())) {
					items.remove();
				}
			}
		}
	}

	/** jabber:iq:private: a user's get answers what that user last set for the element asked. */
	private class PrivateDataHandler extends DefaultIQHandler {
		@Override
		protected boolean verifyNamespace(Stanza stanza) {
			return hasNamespace(stanza, "jabber:iq:private");
		}

		@Override
		protected Stanza handleGet(IQStanza iq, ServerRuntimeContext context, SessionContext session) {
			XMLElement asked = iq.getFirstInnerElement().getFirstInnerElement();
			XMLElement stored = privateData.get(key(session, asked));
			return StanzaBuilder.createIQStanza(iq.getTo(), iq.getFrom(), IQStanzaType.RESULT, iq.getID())
					.startInnerElement("query", "jabber:iq:private").addPreparedElement(stored != null ? stored : asked)
					.endInnerElement().build();
		}

		@Override
		protected Stanza handleSet(IQStanza iq, ServerRuntimeContext context, SessionContext session) {
			XMLElement given = iq.getFirstInnerElement().getFirstInnerElement();
			privateData.put(key(session, given), given);
			return StanzaBuilder.createIQStanza(iq.getTo(), iq.getFrom(), IQStanzaType.RESULT, iq.getID()).build();
		}

		private String key(SessionContext session, XMLElement e) {
			return session.getInitiatingEntity().getBareJID().getFullQualifiedName() + "/" + e.getName() + " " + e.getNamespaceURI();
		}
	}

	/** Client state indication: active and inactive, remembered for the session's user. */
	private class ClientStateHandler implements StanzaHandler {
		@Override
		public String getName() {
			return "csi";
		}

		@Override
		public boolean verify(Stanza stanza) {
			return "active".equals(stanza.getName()) || "inactive".equals(stanza.getName());
		}

		@Override
		public boolean isSessionRequired() {
			return true;
		}

		@Override
		public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext context, boolean outbound,
				SessionContext session, SessionStateHolder state) {
			clientStates.put(session.getInitiatingEntity().getBareJID().getFullQualifiedName(), stanza.getName());
			return new ResponseStanzaContainerImpl(null);
		}
	}

	/** Pubsub create and subscribe, on nodes kept by name. */
	private class PubSubHandler extends DefaultIQHandler {
		@Override
		protected boolean verifyNamespace(Stanza stanza) {
			return hasNamespace(stanza, "http://jabber.org/protocol/pubsub");
		}

		@Override
		protected Stanza handleSet(IQStanza iq, ServerRuntimeContext context, SessionContext session) {
			XMLElement request = iq.getFirstInnerElement().getFirstInnerElement();
			String node = request.getAttributeValue("node");
			if ("create".equals(request.getName()) && nodeCreationForbidden) {
				return error(iq, "403", "forbidden");
			} else if ("create".equals(request.getName()) && nodes.add(node)) {
				return StanzaBuilder.createIQStanza(iq.getTo(), iq.getFrom(), IQStanzaType.RESULT, iq.getID()).build();
			} else if ("create".equals(request.getName())) {
				return error(iq, "409", "conflict");
			} else if ("subscribe".equals(request.getName()) && nodes.contains(node)) {
				return StanzaBuilder.createIQStanza(iq.getTo(), iq.getFrom(), IQStanzaType.RESULT, iq.getID())
						.startInnerElement("pubsub", "http://jabber.org/protocol/pubsub").startInnerElement("subscription", "http://jabber.org/protocol/pubsub")
						.addAttribute("node", node).addAttribute("jid", request.getAttributeValue("jid")).addAttribute("subscription", "subscribed")
						.endInnerElement().endInnerElement().build();
			} else if ("subscribe".equals(request.getName())) {
				return error(iq, "404", "item-not-found");
			}
			return error(iq, "501", "feature-not-implemented");
		}

		private Stanza error(IQStanza iq, String code, String condition) {
			return StanzaBuilder.createIQStanza(iq.getTo(), iq.getFrom(), IQStanzaType.ERROR, iq.getID())
					.startInnerElement("error", "jabber:client").addAttribute("code", code).addAttribute("type", "cancel")
					.startInnerElement(condition, "urn:ietf:params:xml:ns:xmpp-stanzas").endInnerElement().endInnerElement().build();
		}
	}

	private static File keyStore;

	/** A key store with a new self-signed key for the server, made once a run with keytool. */
	private static synchronized File keyStore() throws Exception {
		if (keyStore == null) {
			File file = File.createTempFile("xmpp-stub", ".jks");
			file.delete();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
					file.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-alias", "xmpp", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "30", "-dname", "CN=localhost").inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			file.deleteOnExit();
			keyStore = file;
		}
		return keyStore;
	}

	/**
	 * Vysper 0.7 writes an error without the code of RFC 3920 and room history with only the delay
	 * of XEP-0203, where the client (smack 3.2.1) reads the code and the stamp of XEP-0091: each gets
	 * its legacy form beside the current one. Its JID parser also refuses an '@' in a resource,
	 * which room nicknames that are bare JIDs have: inside Vysper such an '@' is "%40". And its
	 * multi-user chat answers a message to a room that is gone from the service's address: an error
	 * comes from where the message went (RFC 6120, 8.3.1).
	 * Vysper also decides whether a stanza opens the stream (an XML declaration first and no closing
	 * tag) from a flag of the session that is set after each write, unguarded, while its threads
	 * write to the same session: now and then an ordinary stanza goes out as an opener, and the
	 * client, waiting for its closing tag, loses it and all that follows. Here only a stream header
	 * opens the stream.
	 */
	private static class LegacyFormsFilter extends IoFilterAdapter {
		private static final Map<String, String> CODES = new HashMap<String, String>();
		static {
			CODES.put("bad-request", "400");
			CODES.put("not-authorized", "401");
			CODES.put("forbidden", "403");
			CODES.put("item-not-found", "404");
			CODES.put("not-allowed", "405");
			CODES.put("not-acceptable", "406");
			CODES.put("conflict", "409");
			CODES.put("service-unavailable", "503");
		}

		/** Where the last messages went, by id. */
		private final Map<String, String> sentTo = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
				return size() > 100;
			}
		});

		@Override
		public void filterWrite(NextFilter next, IoSession session, WriteRequest request) {
			if (request.getMessage() instanceof StanzaWriteInfo) {
				StanzaWriteInfo info = (StanzaWriteInfo) request.getMessage();
				Stanza s = info.getStanza();
				List<Attribute> attributes = resources(s, "%40", "@");
				String to = sentTo.get(s.getAttributeValue("id"));
				if ("message".equals(s.getName()) && "error".equals(s.getAttributeValue("type")) && to != null) {
					attributes.remove(s.getAttribute("from"));
					attributes.add(new Attribute("from", to));
				}
				Stanza legacy = new Stanza(s.getNamespaceURI(), s.getName(), s.getNamespacePrefix(), attributes,
						legacy(s.getInnerFragments()), s.getDeclaredNamespaces());
				request = new DefaultWriteRequest(new StanzaWriteInfo(legacy, "stream".equals(s.getName())), request.getFuture(), request.getDestination());
			}
			next.filterWrite(session, request);
		}

		@Override
		public void messageReceived(NextFilter next, IoSession session, Object message) {
			if (message instanceof Stanza) {
				Stanza s = (Stanza) message;
				if ("message".equals(s.getName()) && s.getAttributeValue("id") != null && s.getAttributeValue("to") != null) {
					sentTo.put(s.getAttributeValue("id"), s.getAttributeValue("to"));
				}
				message = new Stanza(s.getNamespaceURI(), s.getName(), s.getNamespacePrefix(), resources(s, "@", "%40"),
						s.getInnerFragments(), s.getDeclaredNamespaces());
			}
			next.messageReceived(session, message);
		}

		/** The stanza's attributes, with "from" and "to" resources changed from one form to the other. */
		private static List<Attribute> resources(Stanza s, String from, String to) {
			List<Attribute> attributes = new ArrayList<Attribute>();
			for (Attribute a : s.getAttributes()) {
				String value = a.getValue();
				int slash = value.indexOf('/');
				if (("from".equals(a.getName()) || "to".equals(a.getName())) && slash > 0) {
					a = new Attribute(a.getName(), value.substring(0, slash) + value.substring(slash).replace(from, to));
				}
				attributes.add(a);
			}
			return attributes;
		}

		private static List<XMLFragment> legacy(List<XMLFragment> fragments) {
			List<XMLFragment> result = new ArrayList<XMLFragment>();
			for (XMLFragment f : fragments) {
				XMLElement e = f instanceof XMLElement ? (XMLElement) f : null;
				if (e != null && "error".equals(e.getName()) && e.getAttribute("code") == null && e.getFirstInnerElement() != null
						&& CODES.containsKey(e.getFirstInnerElement().getName())) {
					List<Attribute> attributes = new ArrayList<Attribute>(e.getAttributes());
					attributes.add(new Attribute("code", CODES.get(e.getFirstInnerElement().getName())));
					f = new XMLElement(e.getNamespaceURI(), e.getName(), e.getNamespacePrefix(), attributes, e.getInnerFragments());
				}
				result.add(f);
				if (e != null && "delay".equals(e.getName()) && "urn:xmpp:delay".equals(e.getNamespaceURI())) {
					// 2024-01-02T03:04:05.678Z is 20240102T03:04:05 in XEP-0091.
					String stamp = e.getAttributeValue("stamp");
					result.add(new XMLElement("jabber:x:delay", "x", null, new Attribute[] {
							new Attribute("stamp", stamp.substring(0, 10).replace("-", "") + stamp.substring(10, 19)) }, new XMLFragment[0]));
				}
			}
			return result;
		}
	}

	/** Vysper's TCP endpoint, bound to 127.0.0.1 at a free port. */
	private class LocalEndpoint implements Endpoint {
		private ServerRuntimeContext context;

		@Override
		public void setServerRuntimeContext(ServerRuntimeContext context) {
			this.context = context;
		}

		@Override
		public void start() throws java.io.IOException {
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			chain.addLast("legacy", new LegacyFormsFilter());
			acceptor.setFilterChainBuilder(chain);
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
			handler.setServerRuntimeContext(context);
			acceptor.setHandler(handler);
			acceptor.setReuseAddress(true);
			acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		}

		@Override
		public void stop() {
			acceptor.unbind();
			acceptor.dispose();
		}
	}
}
