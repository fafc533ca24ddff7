// Stand-in for the member API server: its state. Members, stations, campaigns and settings come
// from the data files; sessions, keys, tokens, codes and check-ins are issued and kept in memory.
package stubs.server;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server knows. Not thread-safe: the server calls it under one lock.
 */
final class StubState {
    /** The app's date-time format, for example 20250401093000. */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** One member, read from members.json. Points, notice switches and push token can change. */
    static final class Member {
        final String loginId;
        final String password;
        final String secondPassword;
        final String mailAddress;
        final String memberNum;
        final String cardNo;
        final String webId;
        final String flgGame;
        final Map<String, String> profile = new LinkedHashMap<>();
        final Set<String> hiddenMenus = new HashSet<>();
        final Set<String> readNotices = new HashSet<>();
        int regularPoints;
        int limitedPoints;
        String siteNotice;
        String expPtNotice;
        String areaNotice;
        String termId = "";
        /** Set by matchAuthKey, spent by the next useBarcode with always_auth "1". */
        boolean authKeyChecked;

        Member(Map<String, Object> data) {
            loginId = Json.string(data, "login_id");
            password = Json.string(data, "password");
            secondPassword = Json.string(data, "second_password");
            mailAddress = Json.string(data, "mail_address");
            memberNum = Json.string(data, "jrep_member_num");
            cardNo = Json.string(data, "card_no");
            webId = Json.string(data, "webId");
            flgGame = Json.string(data, "flg_game");
            regularPoints = Integer.parseInt(Json.string(data, "regular_points"));
            limitedPoints = Integer.parseInt(Json.string(data, "limited_time_points"));
            Map<String, Object> notice = Json.object(data.get("notice"));
            siteNotice = Json.string(notice, "site_notice");
            expPtNotice = Json.string(notice, "exp_pt_notice");
            areaNotice = Json.string(notice, "area_notice");
            Map<String, Object> profileData = Json.object(data.get("profile"));
            for (String key : profileData.keySet()) {
                profile.put(key, Json.string(profileData, key));
            }
            hiddenMenus.addAll(Json.strings(data.get("hidden_menus")));
            readNotices.addAll(Json.strings(data.get("read_notices")));
        }
    }

    /** A logged-in member, named by the session cookie. */
    static final class Session {
        final String id;
        final Member member;

        Session(String id, Member member) {
            this.id = id;
            this.member = member;
        }
    }

    /** Something issued to a member that runs out: a token, a key, a share key. */
    static final class Ticket {
        final Member member;
        final LocalDateTime expires;
        final String extra;

        Ticket(Member member, LocalDateTime expires, String extra) {
            this.member = member;
            this.expires = expires;
            this.extra = extra;
        }

        boolean valid(LocalDateTime now) {
            return expires == null || now.isBefore(expires);
        }
    }

    /** A risk-based key: the member and the device it was issued to. */
    static final class RiskKey {
        final Member member;
        String deviceName;
        String resolution;
        String termId;

        RiskKey(Member member, String deviceName, String resolution, String termId) {
            this.member = member;
            this.deviceName = deviceName;
            this.resolution = resolution;
            this.termId = termId;
        }
    }

    /** The mail auth code last sent to a member, and the counts that limit it. */
    static final class AuthCode {
        String code = "";
        LocalDateTime expires;
        int failures;
        int requests;
        LocalDate requestDay;
    }

    final Map<String, Object> service;
    final Map<String, Object> version;
    final Map<String, Object> stations;
    final Map<String, Object> links;
    final Map<String, Object> barcodes;
    final List<Map<String, Object>> campaigns = new ArrayList<>();
    final List<Member> members = new ArrayList<>();

    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, RiskKey> riskKeys = new HashMap<>();
    final Map<String, Ticket> onetimeTokens = new HashMap<>();
    final Map<String, Ticket> shareKeys = new HashMap<>();
    final Map<String, Ticket> refreshTokens = new HashMap<>();
    final Map<String, Ticket> authKeys = new HashMap<>();
    final Map<Member, AuthCode> authCodes = new HashMap<>();
    /** Keyword check-ins, as member number, campaign id and day. */
    final Set<String> checkins = new HashSet<>();

    private final SecureRandom random = new SecureRandom();

    StubState() {
        service = StubData.read("service.json");
        version = StubData.read("version.json");
        stations = StubData.read("stations.json");
        links = StubData.read("links.json");
        barcodes = StubData.read("barcodes.json");
        for (Object item : Json.array(StubData.read("campaigns.json").get("campaigns"))) {
            campaigns.add(Json.object(item));
        }
        for (Object item : Json.array(StubData.read("members.json").get("members"))) {
            members.add(new Member(Json.object(item)));
        }
    }

    Member memberByLogin(String loginId) {
        for (Member member : members) {
            if (member.loginId.equals(loginId)) {
                return member;
            }
        }
        return null;
    }

    Member memberByNumber(String memberNum) {
        for (Member member : members) {
            if (member.memberNum.equals(memberNum)) {
                return member;
            }
        }
        return null;
    }

    Map<String, Object> campaign(String campaignId) {
        for (Map<String, Object> campaign : campaigns) {
            if (Json.string(campaign, "campaign_id").equals(campaignId)) {
                return campaign;
            }
        }
        return null;
    }

    String setting(String key) {
        return Json.string(service, key);
    }

    int settingNumber(String key) {
        return Integer.parseInt(setting(key));
    }

    String limit(String key) {
        return Json.string(Json.object(service.get("limits")), key);
    }

    Session startSession(Member member) {
        Session session = new Session(token(), member);
        sessions.put(session.id, session);
        return session;
    }

    Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    void endSessions(Member member) {
        sessions.values().removeIf(session -> session.member == member);
    }

    /**
     * Keeps the key the client sent when it is this member's, else reuses the member's key for the
     * same device, else issues a new one. The key records the device it was last used from.
     */
    String riskKeyFor(Member member, String sentKey, String deviceName, String resolution, String termId) {
        String key = null;
        RiskKey sent = riskKeys.get(sentKey);
        if (sent != null && sent.member == member) {
            key = sentKey;
        } else {
            for (Map.Entry<String, RiskKey> entry : riskKeys.entrySet()) {
                if (entry.getValue().member == member && entry.getValue().deviceName.equals(deviceName)) {
                    key = entry.getKey();
                }
            }
        }
        if (key == null) {
            key = token();
            riskKeys.put(key, new RiskKey(member, deviceName, resolution, termId));
        }
        RiskKey record = riskKeys.get(key);
        record.deviceName = deviceName;
        if (!resolution.isEmpty()) {
            record.resolution = resolution;
        }
        if (!termId.isEmpty()) {
            record.termId = termId;
        }
        return key;
    }

    /** Issues a ticket under a fresh random key. minutes 0 means it never runs out. */
    String issue(Map<String, Ticket> tickets, Member member, long minutes, String extra) {
        String key = token();
        LocalDateTime expires = minutes > 0 ? LocalDateTime.now().plusMinutes(minutes) : null;
        tickets.put(key, new Ticket(member, expires, extra));
        return key;
    }

    /** The ticket under key if it is still valid; expired ones are dropped on the way. */
    Ticket ticket(Map<String, Ticket> tickets, String key) {
        LocalDateTime now = LocalDateTime.now();
        Iterator<Ticket> it = tickets.values().iterator();
        while (it.hasNext()) {
            if (!it.next().valid(now)) {
                it.remove();
            }
        }
        return tickets.get(key);
    }

    /** Removes and returns the ticket when it is valid and belongs to member (any member if null). */
    Ticket take(Map<String, Ticket> tickets, String key, Member member) {
        Ticket ticket = ticket(tickets, key);
        if (ticket == null || (member != null && ticket.member != member)) {
            return null;
        }
        tickets.remove(key);
        return ticket;
    }

    /** 32 random hex digits. */
    String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    /** count random decimal digits. */
    String digits(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append((char) ('0' + random.nextInt(10)));
        }
        return out.toString();
    }

    static String stamp(LocalDateTime time) {
        return time.format(STAMP);
    }

    /** Parses the app's 14-digit date-time; null when it is not one. */
    static LocalDateTime parseStamp(String text) {
        try {
            return LocalDateTime.parse(text, STAMP);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
