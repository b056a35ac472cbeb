// Stand-in for the list-sharing and sync part of the app's servers, not the real service.
package com.obletix.stubs.server;

import com.obletix.mobile.networking.security.CipherKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Sharing groups (a host and the participants he invited), invitations, and each group's list:
 * stores (with their aisles) and items (with their packages and offer) kept by uuid, each with the
 * number of the package (one per sync that brought changes) it came in.
 * <ul>
 * <li>Sync (SOAP, POST to /clip/Sync): the &lt;data&gt; is the app's ciphered &lt;sync&gt;
 * document; the reply's &lt;SyncResult&gt; is ciphered with the app's CipherKey.
 * init: keeps what is sent and answers the whole list; incr: keeps what is sent and answers what
 * others sent after the client's SyncPackageID; invit: records an invitation; dep: leaves the
 * group (a host's departure ends the group). A record replaces the kept one when its modtime is
 * not older; a losing record gets the kept one back. Deletions are kept as records with del.</li>
 * <li>Form operations: PendingInvitation, ResponsePendingInvitation, AppUpgrade, ResetSync,
 * ManageUsers, UpdateSyncOptions.</li>
 * </ul>
 * Users are user ids; their e-mail addresses come from the accounts part when it is registered,
 * else from what the messages tell (the invitation answer) and from {@link #addUser}.
 */
public class Sync {
    static final String MASTER_OFF = "Master has turned off Sync";

    private static final Map<ReplacementServer, Sync> sByServer = new WeakHashMap<ReplacementServer, Sync>();

    private static class Member {
        long id;
        String email = "";
        String deviceId = "";
        boolean syncEnabled = true;
        String since = "";
    }

    private static class Record {
        Element xml;
        String modtime;
        int pkg;
        String author;
    }

    private static class Group {
        final long host;
        final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
        final Map<String, Record> stores = new LinkedHashMap<String, Record>();
        final Map<String, Record> items = new LinkedHashMap<String, Record>();
        int counter = 0;

        Group(long host) {
            this.host = host;
        }
    }

    private static class Invitation {
        int id;
        long host;
        String email;
    }

    private final ReplacementServer mServer;
    private final Map<Long, Group> mGroups = new HashMap<Long, Group>();
    private final List<Invitation> mInvitations = new ArrayList<Invitation>();
    private final Map<Long, String> mEmails = new HashMap<Long, String>();
    private int mInvitationCount = 0;

    private Sync(ReplacementServer server) {
        mServer = server;
    }

    static void register(ReplacementServer server) {
        final Sync sync = new Sync(server);
        synchronized (sByServer) {
            sByServer.put(server, sync);
        }
        server.context("/clip/Sync", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
                byte[] reply;
                try {
                    reply = sync.soap(body).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    ReplacementServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                ReplacementServer.send(exchange, 200, "application/soap+xml; charset=utf-8", reply);
            }
        });
        server.operation("PendingInvitation", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return sync.pendingInvitation(form.get("Email"));
            }
        });
        server.operation("ResponsePendingInvitation", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return sync.answerInvitation(parse("<r>" + form.get("Data") + "</r>"));
            }
        });
        server.operation("AppUpgrade", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return sync.appUpgrade(parse("<r>" + form.get("Data") + "</r>"));
            }
        });
        server.operation("ResetSync", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return sync.reset(form.get("Email"));
            }
        });
        server.operation("ManageUsers", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return sync.manageUsers(Long.parseLong(form.get("UserID").trim()));
            }
        });
        server.operation("UpdateSyncOptions", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return sync.updateSyncOptions(parse("<r>" + form.get("Data") + "</r>"));
            }
        });
    }

    /** The sync part of this server. */
    public static Sync of(ReplacementServer server) {
        synchronized (sByServer) {
            return sByServer.get(server);
        }
    }

    /** Tells the user's e-mail address (what the accounts part knows, when it is not there). */
    public synchronized void addUser(long userId, String email) {
        mEmails.put(userId, email);
    }

    /** The ids of the members of the group the host hosts (host first), or none. */
    public synchronized List<Long> members(long host) {
        Group group = mGroups.get(host);
        return group == null ? new ArrayList<Long>() : new ArrayList<Long>(group.members.keySet());
    }

    /** The names of the items (not deleted) the group's list holds. */
    public synchronized List<String> itemNames(long host) {
        List<String> names = new ArrayList<String>();
        Group group = mGroups.get(host);
        for (Record record : group == null ? new ArrayList<Record>() : group.items.values()) {
            if (!Boolean.parseBoolean(text(record.xml, "del"))) {
                names.add(text(record.xml, "name"));
            }
        }
        return names;
    }

    // ---------------------------------------------------------------------------------------
    // Sync

    synchronized String soap(String body) throws IOException {
        int start = body.indexOf("<![CDATA[") + 9;
        String data = body.substring(start, body.indexOf("]]>", start)).replace("#|#", "\"");
        String pid = between(body, "<nPID>", "</nPID>");
        Element request = parse(decipher(data, pid)).getDocumentElement();
        StringBuilder reply = new StringBuilder("<sync>");
        reply.append(sync(request));
        reply.append("</sync>");
        CipherKey.encode(reply, pid);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body><SyncResponse xmlns=\"http:/www.obletix.com/OfferServices/\"><SyncResult>"
                + reply.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</SyncResult></SyncResponse></soap:Body></soap:Envelope>";
    }

    /** Handles one decoded &lt;sync&gt; request; returns the reply's content. */
    String sync(Element request) {
        long host = Long.parseLong(text(request, "uID"));
        long me = Long.parseLong(text(request, "pUID"));
        String type = text(request, "sTyp");
        Group group = mGroups.get(host);
        if (me != host) {
            Member member = group == null ? null : group.members.get(me);
            if (member == null || !member.syncEnabled) {
                return failure(MASTER_OFF);
            }
        } else if (group == null) {
            group = new Group(host);
            group.members.put(host, member(host, emailOf(host), text(request, "dID")));
            mGroups.put(host, group);
        }

        if (type.equals("dep")) {
            if (me == host) {
                mGroups.remove(host);
            } else {
                group.members.remove(me);
            }
            return ok(group);
        }
        if (type.equals("invit")) {
            return invite(group, text(request, "invts"));
        }

        String author = me + "/" + text(request, "dID");
        int since = type.equals("init") ? -1 : parseInt(text(request, "SyncPackageID"));
        Set<Record> lost = new LinkedHashSet<Record>();
        List<Element> stores = children(request, "strs");
        List<Element> items = children(request, "itms");
        if (!stores.isEmpty() || !items.isEmpty()) {
            group.counter++;
        }
        for (Element store : stores) {
            if (!text(store, "strID").equals("0")) {
                keep(group, group.stores, text(store, "strID"), store, "aisles", "aisID", author, lost);
            }
        }
        for (Element item : items) {
            keep(group, group.items, text(item, "itmID"), item, "itmPkgs", "itmPkgID", author, lost);
        }
        StringBuilder reply = new StringBuilder(ok(group));
        for (Map<String, Record> records : new Map[] { group.stores, group.items }) {
            for (Record record : records.values()) {
                if (since < 0 || (record.pkg > since && !record.author.equals(author)) || lost.contains(record)) {
                    write(record.xml, reply);
                }
            }
        }
        return reply.toString();
    }

    /**
     * Keeps the sent record unless the kept one is newer (then the kept one goes back to the
     * sender in lost). Children of the given name (aisles, packages) are merged by their id.
     */
    private static void keep(Group group, Map<String, Record> records, String uuid, Element sent, String childName,
            String childId, String author, Set<Record> lost) {
        Record kept = records.get(uuid);
        String modtime = text(sent, "modtime");
        if (kept != null && kept.modtime.compareTo(modtime) > 0) {
            lost.add(kept);
            return;
        }
        Element xml = (Element) sent.cloneNode(true);
        dropNil(xml);
        if (kept != null) {
            for (Element child : children(kept.xml, childName)) {
                boolean sentToo = false;
                for (Element newChild : children(xml, childName)) {
                    sentToo |= text(newChild, childId).equals(text(child, childId));
                }
                if (!sentToo) {
                    xml.insertBefore(child.cloneNode(true), first(xml, "modtime"));
                }
            }
        }
        Record record = new Record();
        record.xml = xml;
        record.modtime = modtime;
        record.pkg = group.counter;
        record.author = author;
        records.put(uuid, record);
    }

    private String invite(Group group, String email) {
        long invitee = userIdOf(email);
        if (invitee == group.host || emailOf(group.host).equalsIgnoreCase(email)) {
            return failure("UserHost");
        }
        for (Group other : mGroups.values()) {
            for (Member member : other.members.values()) {
                if (member.syncEnabled && (member.id == invitee || member.email.equalsIgnoreCase(email))) {
                    if (member.id != other.host) {
                        return failure("UserwithGroup");
                    } else if (enabledParticipants(other) > 0) {
                        return failure("UserHost");
                    }
                }
            }
        }
        for (Invitation invitation : mInvitations) {
            if (invitation.email.equalsIgnoreCase(email)) {
                return failure("UserInviteOpen");
            }
        }
        Invitation invitation = new Invitation();
        invitation.id = ++mInvitationCount;
        invitation.host = group.host;
        invitation.email = email;
        mInvitations.add(invitation);
        return ok(group);
    }

    private static int enabledParticipants(Group group) {
        int count = 0;
        for (Member member : group.members.values()) {
            if (member.syncEnabled && member.id != group.host) {
                count++;
            }
        }
        return count;
    }

    private static String ok(Group group) {
        return "<Status>OK</Status><SyncPackageID>" + group.counter + "</SyncPackageID>";
    }

    private static String failure(String message) {
        return "<Status>FAIL</Status><Message>" + escape(message) + "</Message>";
    }

    // ---------------------------------------------------------------------------------------
    // Invitations and group members

    synchronized ReplacementServer.Reply pendingInvitation(String email) {
        for (Invitation invitation : mInvitations) {
            if (invitation.email.equalsIgnoreCase(email)) {
                String hostEmail = emailOf(invitation.host);
                return ReplacementServer.Reply.status("OK").put("InvitationID", invitation.id)
                        .put("HostEmail", hostEmail == null ? "" : hostEmail);
            }
        }
        return ReplacementServer.Reply.status("OK").put("InvitationID", 0).put("HostEmail", "");
    }

    synchronized ReplacementServer.Reply answerInvitation(Document answer) {
        Element data = answer.getDocumentElement();
        long me = Long.parseLong(text(data, "uID"));
        int id = parseInt(text(data, "invId"));
        Invitation invitation = null;
        for (Invitation open : mInvitations) {
            if (open.id == id) {
                invitation = open;
            }
        }
        if (invitation == null) {
            return ReplacementServer.Reply.status("FAIL").put("Message", "No such invitation");
        }
        mInvitations.remove(invitation);
        mEmails.put(me, text(data, "EmailID"));
        Group group = mGroups.get(invitation.host);
        if (Boolean.parseBoolean(text(data, "acc"))) {
            if (group == null) {
                return ReplacementServer.Reply.status("FAIL").put("Message", MASTER_OFF);
            }
            leaveAll(me);
            group.members.put(me, member(me, text(data, "EmailID"), text(data, "dID")));
        }
        return ReplacementServer.Reply.status("OK").put("UserID", invitation.host);
    }

    /** Ends the user's own group and his place in any other. */
    private void leaveAll(long userId) {
        mGroups.remove(userId);
        for (Group group : mGroups.values()) {
            group.members.remove(userId);
        }
    }

    synchronized ReplacementServer.Reply appUpgrade(Document upgrade) {
        Element data = upgrade.getDocumentElement();
        Group group = mGroups.get(Long.parseLong(text(data, "uID")));
        Member member = group == null ? null : group.members.get(Long.parseLong(text(data, "pUID")));
        if (member == null) {
            return ReplacementServer.Reply.status("FAIL").put("Message", MASTER_OFF);
        }
        member.deviceId = text(data, "pDID");
        return ReplacementServer.Reply.status("OK");
    }

    synchronized ReplacementServer.Reply reset(String email) {
        long userId = userIdOf(email);
        for (Iterator<Invitation> it = mInvitations.iterator(); it.hasNext(); ) {
            Invitation invitation = it.next();
            if (invitation.email.equalsIgnoreCase(email) || invitation.host == userId) {
                it.remove();
            }
        }
        for (Iterator<Group> it = mGroups.values().iterator(); it.hasNext(); ) {
            Group group = it.next();
            Member host = group.members.get(group.host);
            if (group.host == userId || (host != null && host.email.equalsIgnoreCase(email))) {
                it.remove();
                continue;
            }
            for (Iterator<Member> members = group.members.values().iterator(); members.hasNext(); ) {
                Member member = members.next();
                if (member.id == userId || member.email.equalsIgnoreCase(email)) {
                    members.remove();
                }
            }
        }
        return ReplacementServer.Reply.status("OK");
    }

    synchronized ReplacementServer.Reply manageUsers(long userId) {
        Group group = mGroups.get(userId);
        StringBuilder users = new StringBuilder();
        if (group != null) {
            for (Member member : group.members.values()) {
                users.append("<userSync><UserID>").append(member.id).append("</UserID><NID>10</NID><DeviceID>")
                        .append(escape(member.deviceId)).append("</DeviceID><SyncEnabled>").append(member.syncEnabled)
                        .append("</SyncEnabled><Email>").append(escape(member.email)).append("</Email><SyncingSinceDate>")
                        .append(escape(member.since)).append("</SyncingSinceDate></userSync>");
            }
        }
        return ReplacementServer.Reply.status("OK").raw(users.toString());
    }

    synchronized ReplacementServer.Reply updateSyncOptions(Document options) {
        for (Element user : children(options.getDocumentElement(), "userSync")) {
            long id = Long.parseLong(text(user, "UserID"));
            for (Group group : mGroups.values()) {
                Member member = group.members.get(id);
                if (member != null && id != group.host) {
                    member.syncEnabled = Boolean.parseBoolean(text(user, "SyncEnabled"));
                }
            }
        }
        return ReplacementServer.Reply.status("OK");
    }

    private static Member member(long id, String email, String deviceId) {
        Member member = new Member();
        member.id = id;
        member.email = email == null ? "" : email;
        member.deviceId = deviceId;
        member.since = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        return member;
    }

    // ---------------------------------------------------------------------------------------
    // Users: through the accounts part when this server has one

    private String emailOf(long userId) {
        String email = mEmails.get(userId);
        Object found = email != null ? email : accounts("emailOf", long.class, userId);
        return found == null ? "" : (String) found;
    }

    private long userIdOf(String email) {
        for (Map.Entry<Long, String> entry : mEmails.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(email)) {
                return entry.getKey();
            }
        }
        Object found = accounts("userId", String.class, email);
        return found == null ? -1 : (Long) found;
    }

    private Object accounts(String method, Class<?> type, Object argument) {
        try {
            Class<?> accounts = Class.forName(Sync.class.getPackage().getName() + ".Accounts");
            Object part = accounts.getMethod("of", ReplacementServer.class).invoke(null, mServer);
            if (part == null) {
                return null;
            }
            Method lookup = accounts.getMethod(method, type);
            return lookup.invoke(part, argument);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Cipher and XML

    /** Inverse of CipherKey.encode: deciphers and drops the pid appended before ciphering. */
    static String decipher(String text, String pid) {
        String plain = CipherKey.DECODE_STR;
        int n = CipherKey.DECODE_STR_LEN;
        String longKey = CipherKey.getLongKey();
        String shortKey = CipherKey.getShortKey();
        int[] digits = { Integer.parseInt(pid.substring(pid.length() - 2)),
                Integer.parseInt(pid.substring(pid.length() - 4, pid.length() - 2)) };
        int[] shifts = new int[shortKey.length() * 2];
        for (int i = 0; i < shifts.length; i++) {
            shifts[i] = 2 * plain.indexOf(shortKey.charAt(i % shortKey.length())) + digits[i % 2];
        }
        StringBuilder out = new StringBuilder(text.length());
        int count = 0;
        int last = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int j = longKey.indexOf(c);
            if (j < 0) {
                out.append(c);
                continue;
            }
            count++;
            out.append(plain.charAt(((j - last - shifts[count % shifts.length]) % n + n) % n));
            last = j;
        }
        return out.substring(0, out.length() - pid.length());
    }

    static Document parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable XML: " + e);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals(name)) {
                found.add((Element) child);
            }
        }
        return found;
    }

    private static Element first(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element parent, String name) {
        Element child = first(parent, name);
        return child == null ? "" : child.getTextContent().trim();
    }

    private static void dropNil(Element element) {
        for (Node child = element.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child instanceof Element) {
                if ("true".equals(((Element) child).getAttribute("xsi:nil"))) {
                    element.removeChild(child);
                } else {
                    dropNil((Element) child);
                }
            }
            child = next;
        }
    }

    private static void write(Element element, StringBuilder out) {
        out.append('<').append(element.getNodeName()).append('>');
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                write((Element) child, out);
            } else if (child.getNodeType() == Node.TEXT_NODE) {
                out.append(escape(child.getNodeValue()));
            }
        }
        out.append("</").append(element.getNodeName()).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String between(String text, String open, String close) {
        int start = text.indexOf(open) + open.length();
        return text.substring(start, text.indexOf(close, start));
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
