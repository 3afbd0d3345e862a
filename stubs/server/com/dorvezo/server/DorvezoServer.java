/*
 * Stand-in for the server of the Dorvezo gift/loyalty card app, which can't be had here. It answers
 * the calls of the app's HttpRequests: a form POST to /<call>, answered by 200 with JSON, or by 400
 * with {"error":"<code>"}, a code of ViewHelper.getAPIErrorMessage. JDK only (com.sun.net.httpserver,
 * java.*). State is kept in memory, loaded at start from a data file (format described at the top
 * of stubs/server/data.txt), never saved.
 *
 * Start from the project directory (defaults: port 8765, stubs/server/data.txt):
 *     java stubs/server/com/dorvezo/server/DorvezoServer.java [port] [data file]
 * or in a test: DorvezoServer server = DorvezoServer.start(port, dataFile); ... server.stop();
 */
package com.dorvezo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class DorvezoServer {
    private static final List<String> WEEKDAYS =
            List.of("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
    private static final int PAYCODE_SECONDS = 60;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        String email, password, firstname = "", lastname = "", cellphone = "", birthdate = "";
        String line1 = "", line2 = "", city = "", zipcode = "", provinceState = "", country = "";
        boolean contactable;
        final List<String> cards = new ArrayList<>(); // card numbers, first = primary
    }

    private static final class Card {
        final String number, dorvezoId; // dorvezoId null = none
        String owner; // email of the account, null = none
        BigDecimal gift, loyalty;
        final List<Txn> transactions = new ArrayList<>(); // in the order recorded

        Card(String number, String dorvezoId, BigDecimal gift, BigDecimal loyalty) {
            this.number = number;
            this.dorvezoId = dorvezoId;
            this.gift = gift;
            this.loyalty = loyalty;
        }

        void record(String type, BigDecimal amount, String datetime) {
            transactions.add(new Txn(type, amount, datetime));
        }
    }

    private record Txn(String type, BigDecimal amount, String datetime) {}

    private record Address(String name, String line1, String city, BigDecimal latitude, BigDecimal longitude) {}

    private record Store(Address address, String[][] hours) {} // address null = none; hours[day] = {open, close}

    private record PayCode(String cardnumber, Instant expires) {}

    /** A JSON fragment that {@link #obj} writes as is. */
    private record Json(String text) {
        @Override
        public String toString() {
            return text;
        }
    }

    /** An error answer: status 400 with {"error":"<code>"}. */
    private static final class ApiError extends RuntimeException {
        ApiError(String code) {
            super(code, null, false, false);
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Card> cards = new HashMap<>();
    private final List<Store> stores = new ArrayList<>();
    private final Map<String, PayCode> payCodes = new HashMap<>();
    private final HttpServer http;

    private DorvezoServer(int port, Path dataFile) throws IOException {
        load(dataFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle); // default executor: one dispatcher thread
    }

    public static DorvezoServer start(int port, Path dataFile) throws IOException {
        DorvezoServer server = new DorvezoServer(port, dataFile);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/server/data.txt"));
        System.out.println("listening on http://localhost:" + port + "/");
    }

    // ---- data file ----

    private void load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, UTF_8);
        Store store = null;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isBlank() || lines.get(i).strip().startsWith("#")) {
                continue;
            }
            String[] f = lines.get(i).split("\\|", -1); // a missing field fails with its index
            try {
                switch (f[0]) {
                    case "account" -> {
                        Account a = new Account();
                        a.email = f[1];
                        a.password = f[2];
                        a.firstname = f[3];
                        a.lastname = f[4];
                        a.cellphone = f[5];
                        a.birthdate = f[6];
                        a.contactable = Boolean.parseBoolean(f[7]);
                        a.line1 = f[8];
                        a.line2 = f[9];
                        a.city = f[10];
                        a.zipcode = f[11];
                        a.provinceState = f[12];
                        a.country = f[13];
                        invalidIf(accounts.putIfAbsent(a.email, a) != null, "duplicate account");
                    }
                    case "card" -> {
                        String id = f[2].isEmpty() ? null : f[2];
                        Card c = new Card(f[1], id, new BigDecimal(f[4]), new BigDecimal(f[5]));
                        invalidIf(cards.putIfAbsent(c.number, c) != null, "duplicate card");
                        if (!f[3].isEmpty()) {
                            invalidIf(!accounts.containsKey(f[3]), "unknown account");
                            attach(accounts.get(f[3]), c);
                        }
                    }
                    case "transaction" -> {
                        invalidIf(!cards.containsKey(f[1]), "unknown card");
                        LocalDateTime.parse(f[4], STAMP);
                        cards.get(f[1]).record(f[2], new BigDecimal(f[3]), f[4]);
                    }
                    case "store" -> {
                        boolean none = (f[2] + f[3] + f[4] + f[5]).isEmpty();
                        store = new Store(none ? null : new Address(f[1].isEmpty() ? null : f[1], f[2], f[3],
                                new BigDecimal(f[4]), new BigDecimal(f[5])), new String[7][]);
                        stores.add(store);
                    }
                    case "hours" -> {
                        invalidIf(store == null || !WEEKDAYS.contains(f[1]), "no store above or unknown weekday");
                        store.hours()[WEEKDAYS.indexOf(f[1])] = new String[] {f[2], f[3]};
                    }
                    default -> throw new IllegalArgumentException("unknown record type " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + " line " + (i + 1) + ": " + e.getMessage(), e);
            }
        }
    }

    private static void invalidIf(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            body = answer(exchange.getRequestURI().getPath(), form(request));
        } catch (ApiError e) {
            status = 400;
            body = obj("error", e.getMessage());
        }
        if (body == null) {
            status = 404;
            body = obj("error", "NotFound");
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Form-decodes a body; the first value of a name counts, a pair with a bad %-escape is left out. */
    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            try {
                params.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            } catch (IllegalArgumentException e) {
                // left out: the parameter counts as missing
            }
        }
        return params;
    }

    /** The 200 body for a path, null for an unknown path; throws ApiError for an error answer. */
    private String answer(String path, Map<String, String> p) {
        return switch (path) {
            case "/login" -> login(need(p, "email"), need(p, "password"));
            case "/profile" -> profile(holder(need(p, "cardnumber")));
            case "/forgot_password" -> forgotPassword(need(p, "email"));
            case "/balances" -> balances(card(need(p, "cardnumber"))).text();
            case "/paycode" -> paycode(card(need(p, "cardnumber")));
            case "/add_card" -> addCard(need(p, "cardnumber"), need(p, "email"), opt(p, "dorvezo_id"));
            case "/remove_card" -> removeCard(card(need(p, "cardnumber")));
            case "/update_profile" -> updateProfile(holder(need(p, "cardnumber")), p);
            case "/change_password" ->
                    changePassword(need(p, "current_password"), need(p, "new_password"), need(p, "cardnumber"));
            case "/locations" -> locations(need(p, "cardnumber"));
            case "/signup" ->
                    signup(need(p, "cardnumber"), need(p, "email"), need(p, "password"), opt(p, "dorvezo_id"));
            case "/transactions" -> transactions(card(need(p, "cardnumber")));
            case "/transfer_funds" -> transferFunds(need(p, "from_cardnumber"), need(p, "to_cardnumber"));
            default -> null;
        };
    }

    private static String need(Map<String, String> p, String name) {
        failIf(opt(p, name).isEmpty(), "MissingParameter");
        return p.get(name);
    }

    private static String opt(Map<String, String> p, String name) {
        return p.getOrDefault(name, "");
    }

    private static void failIf(boolean condition, String code) {
        if (condition) {
            throw new ApiError(code);
        }
    }

    // ---- shared checks ----

    /** Card check: CardInvalid for an unknown card, notActive for a card on no account. */
    private Card card(String number, String notActive) {
        Card c = cards.get(number);
        failIf(c == null, "CardInvalid");
        failIf(c.owner == null, notActive);
        return c;
    }

    private Card card(String number) {
        return card(number, "CardNotActive");
    }

    /** The account of a card, by the card check with CardholderNotFound for a card on no account. */
    private Account holder(String number) {
        return accounts.get(card(number, "CardholderNotFound").owner);
    }

    private static void checkPassword(String password) {
        failIf(password.codePointCount(0, password.length()) < 8, "PasswordTooShort");
        failIf(password.codePoints().noneMatch(Character::isLetter)
                || password.codePoints().noneMatch(Character::isDigit), "PasswordNotComplex");
    }

    /** CardholderInvalid when the card has a Dorvezo ID and the given one differs. */
    private static void checkDorvezoId(Card c, String given) {
        failIf(c.dorvezoId != null && !c.dorvezoId.equals(given), "CardholderInvalid");
    }

    private static void attach(Account a, Card c) {
        a.cards.add(c.number);
        c.owner = a.email;
    }

    // ---- calls ----

    private String login(String email, String password) {
        Account a = accounts.get(email);
        failIf(a == null, "EmailNotRegistered");
        failIf(!a.password.equals(password), "PasswordInvalid");
        return array(a.cards.stream().map(cards::get)
                .map(c -> obj("cardnumber", c.number, "dorvezo_id", Objects.requireNonNullElse(c.dorvezoId, ""))));
    }

    private static String profile(Account a) {
        return obj("firstname", a.firstname, "lastname", a.lastname, "email", a.email, "cellphone", a.cellphone,
                "birthdate", a.birthdate, "contactable", a.contactable, "line1", a.line1, "line2", a.line2,
                "city", a.city, "zipcode", a.zipcode, "province_state", a.provinceState, "country", a.country);
    }

    private String forgotPassword(String email) {
        failIf(!EMAIL.matcher(email).matches(), "EmailInvalid");
        failIf(!accounts.containsKey(email), "EmailNotRegistered");
        System.out.println("reset instructions for " + email);
        return "{}";
    }

    private static Json balances(Card c) {
        return new Json(obj("gift", balance(c.gift), "loyalty", balance(c.loyalty)));
    }

    private static Json balance(BigDecimal amount) {
        return new Json(amount.signum() == 0 ? "[]" : "[" + obj("balance", money(amount)) + "]");
    }

    private String paycode(Card c) {
        Instant now = Instant.now();
        payCodes.values().removeIf(code -> code.expires().isBefore(now));
        String code;
        do {
            code = String.format("%08d", RANDOM.nextInt(100_000_000));
        } while (payCodes.containsKey(code));
        payCodes.put(code, new PayCode(c.number, now.plusSeconds(PAYCODE_SECONDS)));
        return obj("code", code, "expires_in_seconds", PAYCODE_SECONDS);
    }

    private String addCard(String number, String email, String dorvezoId) {
        Account a = accounts.get(email);
        failIf(a == null, "EmailNotRegistered");
        Card c = cards.get(number);
        failIf(c == null, "CardInvalid");
        failIf(email.equals(c.owner), "CardDuplicate");
        failIf(c.owner != null, "CardAlreadyRegistered");
        checkDorvezoId(c, dorvezoId);
        attach(a, c);
        return "{}";
    }

    private String removeCard(Card c) {
        Account a = accounts.get(c.owner);
        failIf(a.cards.get(0).equals(c.number), "CannotDeactivateMobileCard");
        a.cards.remove(c.number);
        c.owner = null;
        return "{}";
    }

    private static String updateProfile(Account a, Map<String, String> p) {
        String firstname = opt(p, "firstname"), lastname = opt(p, "lastname");
        // The app sends yyyyMMdd, or the typed date with its separators when month and day have two digits.
        String birthdate = opt(p, "birthdate").replaceAll("[-/.,]", "");
        String cellphone = opt(p, "cellphone").replace("-", "");
        failIf(firstname.isEmpty() || lastname.isEmpty(), "NameInvalid");
        failIf(!birthdate.isEmpty() && !isDate(birthdate), "BirthdateInvalid");
        failIf(!cellphone.matches("[0-9]*") || !List.of(0, 10, 11).contains(cellphone.length()), "PhoneInvalid");
        a.firstname = firstname;
        a.lastname = lastname;
        a.birthdate = birthdate;
        a.cellphone = cellphone;
        a.contactable = opt(p, "contactable").equals("1");
        return obj("firstname", a.firstname, "lastname", a.lastname, "cellphone", a.cellphone,
                "birthdate", a.birthdate, "contactable", a.contactable);
    }

    private static boolean isDate(String yyyyMMdd) {
        try {
            return yyyyMMdd.matches("[0-9]{8}") && LocalDate.parse(yyyyMMdd, DateTimeFormatter.BASIC_ISO_DATE) != null;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private String changePassword(String current, String next, String number) {
        Account a = holder(number);
        failIf(!a.password.equals(current), "PasswordInvalid");
        checkPassword(next);
        a.password = next;
        return "{}";
    }

    private String locations(String number) {
        failIf(!cards.containsKey(number), "CardInvalid");
        return array(stores.stream().map(s -> {
            Address ad = s.address();
            Json address = ad == null ? null : new Json(obj("name", ad.name(), "line1", ad.line1(), "city", ad.city(),
                    "latitude", new Json(ad.latitude().toPlainString()),
                    "longitude", new Json(ad.longitude().toPlainString())));
            List<String> hours = new ArrayList<>();
            for (int day = 0; day < 7; day++) {
                String[] h = s.hours()[day];
                if (h != null) {
                    hours.add(obj("weekday", WEEKDAYS.get(day), "open", h[0], "close", h[1]));
                }
            }
            return obj("address", address, "operation_hours", new Json(array(hours.stream())));
        }));
    }

    private String signup(String number, String email, String password, String dorvezoId) {
        failIf(!EMAIL.matcher(email).matches(), "EmailInvalid");
        failIf(accounts.containsKey(email), "EmailTaken");
        checkPassword(password);
        Card c = cards.get(number);
        failIf(c == null, "CardInvalid");
        failIf(c.owner != null, "CardAlreadyRegistered");
        checkDorvezoId(c, dorvezoId);
        Account a = new Account();
        a.email = email;
        a.password = password;
        accounts.put(email, a);
        attach(a, c);
        return "{}";
    }

    private static String transactions(Card c) {
        List<Txn> newestFirst = new ArrayList<>(c.transactions);
        Collections.reverse(newestFirst); // the sort is stable: for equal times the later one stays first
        newestFirst.sort(Comparator.comparing(Txn::datetime).reversed());
        return array(newestFirst.stream()
                .map(t -> obj("amount", money(t.amount()), "type", t.type(), "datetime", t.datetime())));
    }

    private String transferFunds(String fromNumber, String toNumber) {
        failIf(fromNumber.equals(toNumber), "CardDuplicate");
        Card from = card(fromNumber), to = card(toNumber);
        failIf(!from.owner.equals(to.owner), "Unauthorized");
        String now = LocalDateTime.now().format(STAMP);
        BigDecimal gift = from.gift, loyalty = from.loyalty;
        if (gift.signum() != 0) {
            from.record("TransferRedeem", gift.negate(), now);
            to.record("TransferFund", gift, now);
        }
        if (loyalty.signum() != 0) {
            from.record("LoyaltyRedeem", loyalty.negate(), now);
            to.record("LoyaltyFund", loyalty, now);
        }
        to.gift = to.gift.add(gift);
        to.loyalty = to.loyalty.add(loyalty);
        from.gift = BigDecimal.ZERO;
        from.loyalty = BigDecimal.ZERO;
        return obj("from", balances(from), "to", balances(to));
    }

    // ---- JSON ----

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A JSON object from name/value pairs: a String value is quoted, null is null, others as they print. */
    private static String obj(Object... pairs) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            boolean text = value == null || value instanceof String;
            json.add(quote((String) pairs[i]) + ":" + (text ? quote((String) value) : value));
        }
        return json.toString();
    }

    private static String array(Stream<String> elements) {
        return elements.collect(Collectors.joining(",", "[", "]"));
    }

    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return out.append('"').toString();
    }
}
