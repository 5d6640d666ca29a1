/*
 * Fakes the app's backend. handle accepts only POST under /api/, takes the endpoint name from the
 * rest of the path, records it and dispatches to answer, all under the class lock that also guards
 * the static state the public methods read. start must run first, because it clears users, tokens
 * and the outbox and reloads vehicles.json before serving both hosts. Every answer and every
 * Failure comes back as HTTP 200 JSON whose result, error and errorMsg tell them apart, while an
 * unknown endpoint gets 404. Registration is Authentication, which issues tokens and a register
 * OTP, then ValidateOTP; a secondary user is added by AddSecondaryUser, then SaveSecondaryUser
 * with the OTP sent to the primary's phone.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in, not part of the app: the app's backend (hosts backend.example and api.example) for the
 * tests. It keeps users, tokens, OTPs and the vehicles of vehicles.json in memory and answers the
 * endpoints the auth screens call from the request and that state. Request fields come encrypted
 * as the app's AesCipher writes them (Base64 of a 16-byte IV followed by AES/CBC/PKCS5 cipher text
 * under the shared key). OTPs are "sent" to a phone by putting them in an outbox the tests read.
 * Error codes: 2001 unknown vehicle, 2002 vehicle belongs to another number, 2003 token expired,
 * 2004 token unknown, 2005 refresh token invalid, 2006 wrong OTP, 2007 no OTP pending, 2008
 * vehicle already added, 2009 phone number does not match the user, 2010 unknown user, 2011
 * invalid phone number, 2012 missing device token, 2013 not the vehicle's primary user, 2014 user
 * limit reached, 2015 user already added, 2000 malformed request.
 */
public final class Backend {
    private static final byte[] KEY = "Qv7#smartlink!26".getBytes(UTF_8);
    /** A vehicle can have this many secondary users. */
    private static final int MAX_SECONDARY_USERS = 3;

    private static final class User {
        String id, phone, fullName = "", email = "", relationship = "", deviceToken;
        String token, refreshToken;
        boolean tokenExpired;
        Pending pending;
    }

    /** An OTP waiting to be confirmed and what confirming it does. */
    private static final class Pending {
        String code, purpose, phone, vinNo;
    }

    private static final class Vehicle {
        String vinNo, regNo, modelName, purchaseDate;
        User primary;
        final List<User> secondaries = new ArrayList<>();
    }

    /** A failure reply. */
    private static final class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Map<String, User> users = new HashMap<>();
    private static final List<Vehicle> vehicles = new ArrayList<>();
    private static final Map<String, String> outbox = new HashMap<>();
    private static final List<String> calls = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static int nextUserId = 1;

    private Backend() {}

    /** Serves both backend hosts, starting from a fresh state (no users, vehicles of vehicles.json). */
    public static synchronized void start() throws Exception {
        users.clear();
        outbox.clear();
        calls.clear();
        vehicles.clear();
        JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/test/java/standin/vehicles.json")), UTF_8));
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Vehicle v = new Vehicle();
            v.vinNo = o.getString("vinNo");
            v.regNo = o.getString("regNo");
            v.modelName = o.getString("modelName");
            v.purchaseDate = o.getString("purchaseDate");
            vehicles.add(v);
        }
        StandInServer.serve("backend.example", Backend::handle);
        StandInServer.serve("api.example", Backend::handle);
    }

    /** The last OTP sent to this phone number, or null. */
    public static synchronized String otpSentTo(String phone) {
        return outbox.get(phone);
    }

    /** The endpoint names called so far, in order. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** Lets this access token expire: requests carrying it then fail with 2003. */
    public static synchronized void expireToken(String token) {
        for (User u : users.values()) {
            if (token.equals(u.token)) u.tokenExpired = true;
        }
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/api/") || !"POST".equals(ex.getRequestMethod())) {
            StandInServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        String body = StandInServer.body(ex);
        JSONObject reply;
        synchronized (Backend.class) {
            String endpoint = path.substring("/api/".length());
            calls.add(endpoint);
            try {
                JSONObject request = new JSONObject(body);
                reply = answer(endpoint, request);
                if (reply == null) {
                    StandInServer.send(ex, 404, "text/plain", "no such endpoint");
                    return;
                }
                reply.put("result", "success").put("error", "").put("errorMsg", "");
            } catch (Failure f) {
                reply = failure(f.code, f.getMessage());
            } catch (Exception e) {
                reply = failure("2000", "Invalid request: " + e.getMessage());
            }
        }
        StandInServer.send(ex, 200, "application/json; charset=utf-8", reply.toString());
    }

    private static JSONObject failure(String code, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("result", "failure").put("error", code).put("errorMsg", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static JSONObject answer(String endpoint, JSONObject rq) throws Exception {
        switch (endpoint) {
            case "VinNoValidation":
                vehicle(rq);
                return new JSONObject();
            case "Authentication":
                return authenticate(rq);
            case "ValidateOTP": {
                User u = authorized(rq);
                Pending p = confirm(u, rq, "register");
                if (!p.phone.equals(field(rq, "phoneNo"))) throw new Failure("2009", "Phone number does not match");
                Vehicle v = findVehicle(p.vinNo, null);
                if (v.primary == null) v.primary = u;
                u.pending = null;
                return linkedVehicles(u);
            }
            case "resendOTP": {
                User u = authorized(rq);
                if (u.pending == null) throw new Failure("2007", "No OTP to resend");
                u.pending.code = newOtp();
                outbox.put(u.pending.phone, u.pending.code);
                return new JSONObject();
            }
            case "RefreshToken": {
                User u = users.get(field(rq, "userId"));
                if (u == null) throw new Failure("2010", "User not found, please register again");
                if (u.refreshToken == null || !u.refreshToken.equals(field(rq, "refreshToken"))) {
                    throw new Failure("2005", "Invalid refresh token");
                }
                issueTokens(u);
                return new JSONObject().put("userId", u.id).put("token", u.token).put("refreshToken", u.refreshToken);
            }
            case "AddVehicle": {
                User u = authorized(rq);
                matchPhone(u, rq);
                Vehicle v = vehicle(rq);
                if (v.primary == u) throw new Failure("2008", "Vehicle is already added");
                if (v.primary != null) throw new Failure("2002", "Vehicle is registered to another phone number");
                v.primary = u;
                return linkedVehicles(u);
            }
            case "AddSecondaryUser": {
                User u = authorized(rq);
                matchPhone(u, rq);
                sendOtp(u, "addUser", u.phone, null);
                return new JSONObject();
            }
            case "SaveSecondaryUser":
                return saveSecondaryUser(rq);
            default:
                return null;
        }
    }

    private static JSONObject authenticate(JSONObject rq) throws Exception {
        String phone = field(rq, "phoneNo");
        if (phone == null || !phone.matches("\\d{10}")) throw new Failure("2011", "Invalid phone number");
        String deviceToken = field(rq, "deviceToken");
        if (deviceToken == null || deviceToken.isEmpty()) throw new Failure("2012", "Device token missing");
        Vehicle v = vehicle(rq);
        if (v.primary != null && !v.primary.phone.equals(phone) && !hasSecondary(v, phone)) {
            throw new Failure("2002", "Vehicle is registered to another phone number");
        }
        User u = userByPhone(phone);
        u.deviceToken = deviceToken;
        issueTokens(u);
        sendOtp(u, "register", phone, v.vinNo);
        return new JSONObject().put("userId", u.id).put("token", u.token).put("refreshToken", u.refreshToken);
    }

    private static JSONObject saveSecondaryUser(JSONObject rq) throws Exception {
        User u = authorized(rq);
        matchPhone(u, rq);
        confirm(u, rq, "addUser");
        Vehicle v = findVehicle(field(rq, "vinNo"), null);
        if (v == null) throw new Failure("2001", "Vehicle not found");
        if (v.primary != u) throw new Failure("2013", "Only the primary user can add users");
        String phone = field(rq, "secondaryPhoneNo");
        if (phone == null || !phone.matches("\\d{10}") || phone.equals(u.phone)) {
            throw new Failure("2011", "Invalid phone number");
        }
        if (hasSecondary(v, phone)) throw new Failure("2015", "User is already added");
        if (v.secondaries.size() >= MAX_SECONDARY_USERS) throw new Failure("2014", "User limit reached");
        User s = userByPhone(phone);
        s.fullName = field(rq, "fullName");
        s.email = field(rq, "email");
        s.relationship = field(rq, "relationship");
        v.secondaries.add(s);
        u.pending = null;
        return linkedVehicles(u);
    }

    /** The user named by userId whose access token is current and not expired. */
    private static User authorized(JSONObject rq) throws Exception {
        User u = users.get(field(rq, "userId"));
        if (u == null) throw new Failure("2010", "User not found, please register again");
        String token = field(rq, "token");
        if (u.token == null || !u.token.equals(token)) throw new Failure("2004", "Invalid token");
        if (u.tokenExpired) throw new Failure("2003", "Token expired");
        return u;
    }

    private static Pending confirm(User u, JSONObject rq, String purpose) throws Exception {
        Pending p = u.pending;
        if (p == null || !p.purpose.equals(purpose)) throw new Failure("2007", "No OTP pending");
        if (!p.code.equals(field(rq, "otp"))) throw new Failure("2006", "Invalid OTP");
        return p;
    }

    private static void matchPhone(User u, JSONObject rq) throws Exception {
        if (!u.phone.equals(field(rq, "primaryPhoneNo"))) throw new Failure("2009", "Phone number does not match");
    }

    private static void sendOtp(User u, String purpose, String phone, String vinNo) {
        Pending p = new Pending();
        p.code = newOtp();
        p.purpose = purpose;
        p.phone = phone;
        p.vinNo = vinNo;
        u.pending = p;
        outbox.put(phone, p.code);
    }

    private static String newOtp() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private static void issueTokens(User u) {
        u.token = UUID.randomUUID().toString();
        u.refreshToken = UUID.randomUUID().toString();
        u.tokenExpired = false;
    }

    private static User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) return u;
        }
        User u = new User();
        u.id = "U" + nextUserId++;
        u.phone = phone;
        users.put(u.id, u);
        return u;
    }

    private static boolean hasSecondary(Vehicle v, String phone) {
        for (User s : v.secondaries) {
            if (s.phone.equals(phone)) return true;
        }
        return false;
    }

    /** The vehicle the request names by vinNo or regNo. */
    private static Vehicle vehicle(JSONObject rq) throws Exception {
        Vehicle v = findVehicle(field(rq, "vinNo"), field(rq, "regNo"));
        if (v == null) throw new Failure("2001", "Invalid VIN / Registration number");
        return v;
    }

    private static Vehicle findVehicle(String vinNo, String regNo) {
        for (Vehicle v : vehicles) {
            if (v.vinNo.equalsIgnoreCase(String.valueOf(vinNo)) || v.regNo.equalsIgnoreCase(String.valueOf(regNo))) return v;
        }
        return null;
    }

    private static JSONObject linkedVehicles(User u) throws Exception {
        JSONArray list = new JSONArray();
        for (Vehicle v : vehicles) {
            boolean primary = v.primary == u;
            if (!primary && !v.secondaries.contains(u)) continue;
            JSONArray secondary = new JSONArray();
            for (User s : v.secondaries) {
                secondary.put(new JSONObject().put("fullName", s.fullName).put("userId", s.id));
            }
            list.put(new JSONObject()
                    .put("isPrimaryUser", primary ? "1" : "0")
                    .put("refVinNo", v.vinNo)
                    .put("purchaseDate", v.purchaseDate)
                    .put("modelName", v.modelName)
                    .put("regNo", v.regNo)
                    .put("primaryPhoneNo", v.primary.phone)
                    .put("addUserFlag", primary && v.secondaries.size() < MAX_SECONDARY_USERS ? "1" : "0")
                    .put("secondaryUsers", secondary));
        }
        return new JSONObject().put("linkedVehicles", list);
    }

    /** The decrypted value of an AesCipher field, or null when the request lacks it. */
    private static String field(JSONObject rq, String name) throws Exception {
        if (!rq.has(name)) return null;
        byte[] all = Base64.getDecoder().decode(rq.getString(name));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(all, 16)));
        return new String(cipher.doFinal(Arrays.copyOfRange(all, 16, all.length)), UTF_8);
    }
}
