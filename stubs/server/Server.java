// Stand-in for the app's web service, which can't be had here: a small working replacement server on the JDK's
// com.sun.net.httpserver. It answers every method the app calls (POST or GET <url()><Method>, a JSON body in, a JSON
// reply with "status_code" out) from its own data file, data.json, and keeps what the app sends (sessions, OTPs,
// likes, views, filters, orders, complaints, reported events) in memory. It serves the documents under /docs/ and a
// page per order under /pay/, and takes no payment: an order stays unpaid until a test calls markPaid. OTPs and
// passwords that the real service sends by SMS or mail are printed. Run alone: java server.Server [port].
package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Server {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /** Criteria keys (in lower case) that hold ids, and the row attribute each is matched against. */
    private static final String[][] ID_CRITERIA = {{"tenderid", "id"}, {"subindustryid", "sub"}, {"productid", "prod"},
            {"regionid", "region"}, {"regionids", "region"}, {"countryid", "country"}, {"countryids", "country"},
            {"stateid", "state"}, {"stateids", "state"}, {"cityid", "city"}, {"cityids", "city"},
            {"authownership", "otype"}, {"tenderauthority", "org"}, {"organizationid", "mfa"}, {"organisationid", "mfa"}};

    private static final String[] VALUE_OPERATORS = {"", "=", ">=", "<=", "between"};

    private final HttpServer http;
    private final JSONObject data;
    private final JSONArray users, queries, orders, tickets;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, Map<String, String>> filters = new HashMap<>();
    private final Set<String> likes = new HashSet<>(), views = new HashSet<>();
    private final List<String> events = new ArrayList<>();
    private final Random random = new Random();
    private String host;

    /** Thrown to answer with that status code and message. */
    private static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Server(int port) throws IOException, JSONException {
        try (InputStream in = Server.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        users = table("users");
        queries = table("queries");
        orders = table("orders");
        tickets = table("tickets");
        JSONObject saved = data.getJSONObject("filters");
        for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
            String key = keys.next();
            filters.put(key, request(saved.getJSONObject(key).toString()));
        }
        for (JSONObject row : each(table("tenders"))) describe(row);
        for (JSONObject row : each(table("results"))) describe(row);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static Server start(int port) throws IOException, JSONException {
        return new Server(port);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Service base: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/service/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Marks an order paid, as a payment gateway would: its user subscribes to its service (a query for each it has none for). Tests only. */
    public synchronized void markPaid(String orderNo) throws JSONException {
        JSONObject order = find(orders, "OrderNo", orderNo).put("paid", true).put("start", 0);
        JSONObject user = find(users, "UserId", order.getString("UserId")).put("UserStaus", "1");
        for (String service : order.getString("CompanyServiceID").equals("1") ? new String[]{"1", "3"} : new String[]{"2", "17"}) {
            boolean hasQuery = false;
            for (JSONObject q : each(select(queries, "UserId", id(user)))) hasQuery |= q.getString("CompanyServiceID").equals(service);
            if (!hasQuery) queries.put(new JSONObject().put("UserEmailServiceQueryId", String.valueOf(11 + queries.length())).put("UserId", id(user))
                    .put("CompanyServiceID", service).put("DisplayQuery", "<b>" + data.getJSONObject("services").getString(service) + "</b>")
                    .put("q", new JSONObject()));
        }
    }

    /** What the app has reported (method and request keys), oldest first. Tests only. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            if (path.startsWith("/docs/offer/")) {
                type = "image/png";
                body = offerImage(table("offers").getJSONObject(Integer.parseInt(parts[3]) - 1).getString("title"));
            } else if (path.startsWith("/docs/")) {
                type = "text/plain; charset=utf-8";
                JSONObject row = row(parts[2]);
                body = (csv(row.getString("docs")).get(Integer.parseInt(parts[3]) - 1) + " of " + parts[2] + "\n" + row.getString("brief")
                        + "\n" + row.getString("orgName") + ", " + row.getString("location") + "\n").getBytes(UTF_8);
            } else if (path.startsWith("/pay/")) {
                type = "text/html; charset=utf-8";
                body = paymentPage(find(orders, "OrderNo", parts[2])).getBytes(UTF_8);
            } else {
                Map<String, String> r = request(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                JSONObject reply;
                try {
                    reply = answer(parts[parts.length - 1].trim(), r);
                } catch (Fail f) {
                    reply = reply(f.code, f.getMessage());
                    status = f.code.equals("404") ? 404 : 200;
                }
                body = reply.toString().getBytes(UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = ("Cannot answer " + path + ": " + e).getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject answer(String method, Map<String, String> r) throws JSONException {
        JSONObject lists = data.getJSONObject("lists"), otps = data.getJSONObject("otps"), user;
        if (lists.has(method)) return ok().put("response", table(lists.getString(method)));
        switch (method) {
            case "UserAgentMobileInfo":
                String mobile = r.getOrDefault("mobileno", "");
                if (!mobile.matches("\\d{10}")) return reply("101", "Invalid mobile number");
                if (!otps.has(mobile)) otps.put(mobile, String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
                System.out.println("OTP for " + mobile + ": " + otps.getString(mobile));
                event(method, r);
                return reply("200", "OTP sent");
            case "VerifyUserAgentMobileOTP":
                Matcher digits = Pattern.compile("\\d{4,8}").matcher(r.getOrDefault("otp", ""));
                boolean match = digits.find() && digits.group().equals(otps.optString(r.getOrDefault("mobileno", "")));
                return match ? reply("200", "OTP verified") : reply("401", "OTP is not matched");
            case "UserLogin":
                checkVersion(r);
                user = find(users, "EmailID", r.get("emailid"));
                if (user == null || !user.getString("Password").equals(r.get("password"))) return reply("101", "Invalid Email ID or Password");
                return login(user);
            case "NewRegisterUser":
                checkVersion(r);
                if (find(users, "EmailID", r.get("emailid")) != null) return reply("100", "This Email ID is already registered");
                return login(newUser(r));
            case "ForgotPassword":
                user = find(users, "EmailID", r.get("emailid"));
                if (user == null) return reply("101", "This Email ID is not registered");
                if (!paid(user)) return reply("106", "Only subscribers are allowed");
                System.out.println("Password mail to " + user.getString("EmailID") + ": " + user.getString("Password"));
                return ok().put("response", "Password has been sent to " + user.getString("EmailID"));
            case "ChangePassword":
                user = user(r);
                if (!user.getString("Password").equals(r.get("oldpassword"))) return reply("101", "Invalid Old Password.");
                user.put("Password", r.getOrDefault("newpassword", ""));
                return ok().put("response", "Password changed successfully");
            case "UserLogout":
                user(r);
                sessions.remove(r.get("accesstoken"));
                return ok();
            case "FetchUserServiceQueryDetail":
                return serviceQueries(user(r));
            case "WebSearchTender":
                user = r.containsKey("accesstoken") ? user(r) : null;
                String service = "2".equals(r.get("searchin")) ? "2" : "1";
                Map<String, String> saved = user == null ? null : paid(user) ? query(user, r.get("userqueryid")) : filters.get(id(user) + ":" + service);
                return search(table("tenders"), service, "1".equals(r.get("tabid")) ? -3 : Integer.MIN_VALUE, 0, r, saved, user, true);
            case "SearchTenderResult":
                user = "1".equals(r.get("userloggedin")) ? user(r) : null;
                service = r.getOrDefault("companyserviceid", r.get("searchin"));
                service = "17".equals(service) || "2".equals(service) ? "17" : "3";
                saved = user != null && paid(user) ? query(user, r.get("userqueryid")) : null;
                return search(table("results"), service, "1".equals(r.get("tabid")) ? -7 : Integer.MIN_VALUE, Integer.MIN_VALUE, r, saved, user, false);
            case "WebFetchLikedTenders":
                return liked(table("tenders"), r.get("companyserviceid"), user(r), true);
            case "FetchLikedTenderResults":
                return liked(table("results"), "3", user(r), false);
            case "FetchLikedGlobalTenderResults":
                return liked(table("results"), "17", user(r), false);
            case "FetchWebTenderDetail":
                checkVersion(r);
                return tenderDetail(user(r), row(r.get("tenderid")));
            case "TrackRegisterUserActivity":
                r.put("userid", id(user(r))); // falls through
            case "MobileAppUserTenderActivity":
                if (r.containsKey("userid")) views.add(r.get("userid") + ":" + r.get("tenderid")); // falls through
            case "PusNotificationActivity":
            case "LeadActivityTracking":
                event(method, r);
                return ok();
            case "GetTenderDocumentsList":
                user = user(r);
                JSONArray documents = documents(row(r.get("tenderid")), "TenderDocumentId");
                return !paid(user) || documents.length() == 0 ? reply("103", "No Data Found") : ok().put("response", documents);
            case "FetchTenderResultDetail":
            case "FetchGlobalTenderResultDetail":
                return resultDetail(user(r), row(r.get("tenderresultid")), method.contains("Global") ? "17" : "3");
            case "GetTenderResultDocumentsList":
                user = user(r);
                documents = documents(row(r.get("tenderresultid")), "TenderResultDocumentID");
                return ok().put("tenderResultDocumentDtl", paid(user) ? documents : new JSONArray());
            case "SetLikeUnlikeTender":
            case "SetLikeUnlikeTenderResult":
            case "SetLikeUnlikeGlobalTenderResult":
                String like = id(user(r)) + ":" + row(r.getOrDefault("tenderid", r.get("tenderresultid"))).getString("id");
                if ("true".equalsIgnoreCase(r.get("istenderlike"))) likes.add(like); else likes.remove(like);
                return ok();
            case "FetchCountryMultipleRegion":
                return ok().put("response", select(table("countries"), "RegionId", r.get("regionids")));
            case "FetchState":
                return ok().put("response", select(table("states"), "CountryID", r.getOrDefault("countryid", "101")));
            case "FetchCity":
            case "FetchCityMultipleState":
                return ok().put("response", r.containsKey("stateid") ? select(table("cities"), "StateID", r.get("stateid")) : table("cities"));
            case "FetchProductFromSubIndustry":
                return ok().put("response", select(table("products"), "sub", r.get("subindustryid")));
            case "AutoSuggestKeyword":
                return ok().put("response", suggest("keywords", "KeywordId", "KeywordName", r.get("searchkeyword"), null));
            case "AutoSuggestProduct":
                JSONArray products = new JSONArray();
                for (JSONObject p : each(suggest("products", "ProductId", "ProductName", r.get("productname"), null))) {
                    products.put(new JSONObject().put("productName", p.getString("ProductName")));
                }
                return ok().put("response", products);
            case "AutoSuggestTenderingAuthority":
                return ok().put("response", suggest("orgs", "organizationId", "OrganizationName", r.get("tenderingauthorityname"), null));
            case "AutoSuggestProductSbIndustry":
                String text = r.get("productname");
                JSONArray found = suggest("subIndustries", "SubIndustryId", "SubIndustryName", text, "SubIndustry");
                for (JSONObject p : each(suggest("products", "ProductId", "ProductName", text, "Product"))) found.put(p);
                for (JSONObject k : each(suggest("keywords", "KeywordId", "KeywordName", text, "Keyword"))) found.put(k);
                return ok().put("response", found.length() > 0 ? found : "WordSearch");
            case "SubmitFilterCriteria":
                Map<String, String> filter = new HashMap<>(r);
                filter.keySet().removeAll(Arrays.asList("productname", "organizationname"));
                filters.put(id(user(r)) + ":" + r.get("companyserviceid"), filter);
                return ok();
            case "ClearFilterCriteria":
                filters.remove(id(user(r)) + ":" + r.get("companyserviceid"));
                return ok().put("response", "Filter cleared successfully");
            case "WebCheckEmailDuplicate":
                return checkEmail(find(users, "EmailID", r.get("emailid")));
            case "WebSubscribeUser":
                return subscribe(r);
            case "FetchUserSubscriptionDetails":
            case "FetchServiceActivationDetail":
            case "FetchSubscriptionOrderDetail":
                return subscriptions(method.equals("FetchSubscriptionOrderDetail"), user(r), r.get("companyserviceid"));
            case "SubmitComplaints":
                return complain(user(r), r);
            case "FetchTicketDetails":
                return ok().put("response", select(tickets, "UserId", id(user(r))));
            case "FetchPromotionalOfferDetail":
                JSONArray slider = new JSONArray(), offers = new JSONArray();
                for (int i = 0; i < table("slider").length(); i++) slider.put(new JSONObject().put("Title", table("slider").getString(i)));
                for (int i = 0; i < table("offers").length(); i++) {
                    offers.put(new JSONObject(table("offers").getJSONObject(i).toString()).put("imageUrl", host + "docs/offer/" + (i + 1)));
                }
                return ok().put("sliderDtl", slider).put("offerList", offers);
            default:
                throw new Fail("404", "Unknown method " + method);
        }
    }

    // ---- users, sessions and subscriptions

    private JSONObject login(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        boolean filtered = false;
        for (String key : filters.keySet()) filtered |= key.startsWith(id(user) + ":");
        return copy(user, "UserId,LoginId,UserStaus,PersonName,CompanyServiceids,WordHighlight", ok().put("token", token)
                .put("FilterCriteriaApplied", String.valueOf(filtered)));
    }

    /** The user a request names: by its token where it carries one, else by its user id; 112 when they don't hold. */
    private JSONObject user(Map<String, String> r) {
        String token = r.get("accesstoken"), userId = r.get("userid");
        JSONObject user = token != null ? sessions.get(token) : find(users, "UserId", userId);
        if (user == null || userId != null && !userId.equals(id(user))) throw new Fail("112", "Your session has expired. Please login again.");
        return user;
    }

    private JSONObject newUser(Map<String, String> r) throws JSONException {
        String country = r.getOrDefault("countryid", "101");
        String password = r.containsKey("password") ? r.get("password") : UUID.randomUUID().toString().substring(0, 8);
        JSONObject user = new JSONObject().put("UserId", String.valueOf(1001 + users.length()))
                .put("LoginId", String.valueOf(5001 + users.length())).put("EmailID", r.get("emailid")).put("Password", password)
                .put("PersonName", r.getOrDefault("contactperson", "")).put("CompanyName", r.getOrDefault("companyname", ""))
                .put("MobileNo", r.getOrDefault("mobileno", "")).put("CountryID", country).put("StateID", r.getOrDefault("stateid", ""))
                .put("UserStaus", "2").put("CompanyServiceids", r.getOrDefault("companyserviceid", country.equals("101") ? "1" : "2"))
                .put("WordHighlight", "");
        users.put(user);
        System.out.println("Password mail to " + r.get("emailid") + ": " + password);
        return user;
    }

    /** 113 when the app's version (dotted numbers) is below minAppVersion. */
    private void checkVersion(Map<String, String> r) {
        String[] sent = r.getOrDefault("mobileappversionid", "").split("\\."), least = data.optString("minAppVersion").split("\\.");
        for (int i = 0; i < least.length && !sent[0].isEmpty(); i++) {
            int a = i < sent.length ? Integer.parseInt(sent[i].replaceAll("\\D", "0")) : 0, b = Integer.parseInt(least[i]);
            if (a < b) throw new Fail("113", "A new version of the app is available. Please update to continue.");
            if (a > b) return;
        }
    }

    private JSONObject serviceQueries(JSONObject user) throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        JSONArray details = new JSONArray(), countMap = new JSONArray();
        for (JSONObject q : each(select(queries, "UserId", id(user)))) {
            details.put(copy(q, "CompanyServiceID,UserEmailServiceQueryId,DisplayQuery", new JSONObject()));
            counts.merge(q.getString("CompanyServiceID"), 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            countMap.put(new JSONObject().put("CompanyServiceID", count.getKey()).put("QueryCount", String.valueOf(count.getValue())));
        }
        return ok().put("queryCountMap", countMap).put("queryCountDetailMap", details);
    }

    /** The criteria of a paid user's saved query, or null. */
    private Map<String, String> query(JSONObject user, String queryId) throws JSONException {
        JSONObject q = find(queries, "UserEmailServiceQueryId", queryId);
        return q == null || !q.getString("UserId").equals(id(user)) ? null : request(q.getJSONObject("q").toString());
    }

    private JSONObject checkEmail(JSONObject user) throws JSONException {
        if (user == null) return reply("103", "No Data Found");
        if (paid(user)) return reply("110", "<b>You are already a subscriber.</b> Please login with this Email ID.");
        for (JSONObject order : each(select(orders, "UserId", id(user)))) {
            if (!order.getBoolean("paid")) {
                return reply("111", "The payment of order " + order.getString("OrderNo") + " is pending").put("UserId", id(user))
                        .put("PaymentUrl", host + "pay/" + order.getString("OrderNo"));
            }
        }
        return reply("100", "Existing user").put("UserId", id(user)).put("CountryID", user.getString("CountryID"));
    }

    private JSONObject subscribe(Map<String, String> r) throws JSONException {
        JSONObject user = r.containsKey("accesstoken") ? user(r) : find(users, "EmailID", r.get("emailid"));
        if (user == null) user = newUser(r);
        JSONObject plan = find(table("plans"), "SubscriptionPlanID", r.get("planid"));
        if (plan == null) return reply("101", "Please select a plan");
        String orderNo = "ORD" + (orders.length() + 1);
        orders.put(new JSONObject().put("OrderNo", orderNo).put("UserId", id(user)).put("PlanID", plan.getString("SubscriptionPlanID"))
                .put("CompanyServiceID", r.getOrDefault("companyserviceid", user.getString("CompanyServiceids"))).put("paid", false));
        return reply("111", "Order " + orderNo + " is created. Please complete the payment.").put("UserId", id(user))
                .put("OrderNo", orderNo).put("PaymentUrl", host + "pay/" + orderNo).put("response", orderNo);
    }

    private String paymentPage(JSONObject order) throws JSONException {
        JSONObject plan = find(table("plans"), "SubscriptionPlanID", order.getString("PlanID"));
        return "<html><body><h3>Order " + order.getString("OrderNo") + "</h3><p>" + plan.getString("PlanName") + " plan, INR "
                + plan.getString("Amount") + "</p><p>Status: " + (order.getBoolean("paid") ? "paid" : "unpaid")
                + "</p><p>This replacement server takes no payment.</p></body></html>";
    }

    /** A user's orders, or only the paid ones (of one service where it is given), under the keys of all three callers. */
    private JSONObject subscriptions(boolean all, JSONObject user, String service) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject order : each(select(orders, "UserId", id(user)))) {
            String serviceId = order.getString("CompanyServiceID");
            if (!all && (!order.getBoolean("paid") || service != null && !service.equals(serviceId))) continue;
            JSONObject plan = find(table("plans"), "SubscriptionPlanID", order.getString("PlanID"));
            LocalDate start = LocalDate.now().plusDays(order.optInt("start"));
            String from = start.format(DAY), to = start.plusMonths(plan.getInt("ValidityInMonths")).minusDays(1).format(DAY);
            List<String> display = new ArrayList<>();
            for (JSONObject q : each(select(queries, "UserId", id(user)))) {
                if (q.getString("CompanyServiceID").equals(serviceId)) display.add(q.getString("DisplayQuery"));
            }
            rows.put(copy(order, "OrderNo,orderNo=OrderNo,CompanyServiceID", copy(plan, "PlanName,Amount,FinalAmount=Amount", new JSONObject()))
                    .put("ServiceName", data.getJSONObject("services").getString(serviceId)).put("ServiceStartDate", from)
                    .put("ActivationDate", from).put("ServiceExpiryDate", to).put("ExpiresOn", to).put("DisplayQuery", String.join("<br>", display)));
        }
        return ok().put("response", rows);
    }

    private JSONObject complain(JSONObject user, Map<String, String> r) throws JSONException {
        JSONObject type = find(table("complaintTypes"), "ComplaintTypeId", r.get("ticketcomplainttypeid"));
        if (type == null) return reply("101", "Please select a complaint type");
        List<String> services = new ArrayList<>();
        for (String id : csv(r.get("companyserviceid"))) services.add(data.getJSONObject("complaintServices").optString(id, id));
        tickets.put(copy(data.getJSONObject("support"), "EmployeeName,EmployeeContactNo", new JSONObject())
                .put("TicketId", "TK" + (tickets.length() + 1)).put("UserId", id(user)).put("ComplaintType", type.getString("ComplaintType"))
                .put("CompanyService", String.join(", ", services)).put("Description", r.getOrDefault("comment", ""))
                .put("TicketStatus", "Open").put("TicketDateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"))));
        return ok();
    }

    // ---- tenders and results

    /** Adds to a tender or result what its ids point at: names, location, ownership, region, and its text for searches. */
    private void describe(JSONObject row) throws JSONException {
        JSONObject city = find(table("cities"), "CityID", row.optString("city"));
        JSONObject state = city == null ? null : find(table("states"), "StateId", city.getString("StateID"));
        JSONObject country = find(table("countries"), "CountryID", state != null ? state.getString("CountryID") : row.getString("country"));
        JSONObject org = find(table("orgs"), "organizationId", row.getString("org"));
        row.put("cityName", city == null ? "" : city.getString("CityName")).put("state", state == null ? "" : state.getString("StateId"))
                .put("stateName", state == null ? "" : state.getString("StateName")).put("country", country.getString("CountryID"))
                .put("countryName", country.getString("CountryName")).put("region", country.getString("RegionId"))
                .put("orgName", org.getString("OrganizationName")).put("otype", org.getString("type"));
        List<String> place = new ArrayList<>();
        for (String name : new String[]{row.getString("cityName"), row.getString("stateName"), row.getString("countryName")}) {
            if (!name.isEmpty()) place.add(name);
        }
        row.put("location", String.join(", ", place));
        StringBuilder names = new StringBuilder();
        for (String id : csv(row.getString("prod"))) names.append(find(table("products"), "ProductId", id).getString("ProductName")).append(", ");
        for (String id : csv(row.getString("sub"))) names.append(find(table("subIndustries"), "SubIndustryId", id).getString("SubIndustryName")).append(", ");
        row.put("prodNames", low(names.toString())).put("text", low(row.getString("brief") + " " + row.optString("desc") + " "
                + row.optString("result") + " " + row.getString("orgName") + " " + row.getString("location") + " " + names));
    }

    /** A tender or result by its id; 103 when there is none. */
    private JSONObject row(String id) throws JSONException {
        JSONObject row = find(table("tenders"), "id", id);
        if (row == null) row = find(table("results"), "id", id);
        if (row == null) throw new Fail("103", "No Data Found");
        return row;
    }

    /**
     * One page of the rows of a service published at most -minPub days ago and due at least minDue days from today
     * that meet the request's criteria and the saved ones. SortBy 1 publish date, 2 deadline, 3 value; SortType 1
     * ascending, else descending.
     */
    private JSONObject search(JSONArray rows, String service, int minPub, int minDue, Map<String, String> r,
                              Map<String, String> saved, JSONObject user, boolean tenders) throws JSONException {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject row : each(rows)) {
            if (row.getString("svc").equals(service) && row.getInt("pub") >= minPub && row.getInt("due") >= minDue
                    && matches(row, r) && (saved == null || matches(row, saved))) hits.add(row);
        }
        String sortBy = r.getOrDefault("sortby", "1");
        Comparator<JSONObject> order = Comparator.comparingDouble(row -> row.optDouble(sortBy.equals("3") ? "cost" : sortBy.equals("2") ? "due" : "pub"));
        hits.sort("1".equals(r.get("sorttype")) ? order : order.reversed());
        int size = Integer.parseInt(r.getOrDefault("recordsperpage", "20")), first = (Integer.parseInt(r.getOrDefault("pageno", "1")) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, first); i < Math.min(hits.size(), first + size); i++) page.put(listRow(hits.get(i), user, tenders));
        return ok().put(tenders ? "TenderCount" : "TenderResultCount", hits.size()).put("response", page);
    }

    private JSONObject liked(JSONArray rows, String service, JSONObject user, boolean tenders) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject row : each(rows)) {
            if ((service == null || service.isEmpty() || row.getString("svc").equals(service)) && likes.contains(id(user) + ":" + row.getString("id"))) {
                list.put(listRow(row, user, tenders));
            }
        }
        return ok().put(tenders ? "TenderCount" : "TenderResultCount", list.length()).put("response", list);
    }

    private JSONObject listRow(JSONObject row, JSONObject user, boolean tender) throws JSONException {
        String due = day(row.getInt("due")), key = (user == null ? "" : id(user)) + ":" + row.getString("id");
        JSONObject out = copy(row, "siteLocation=location,TenderEstimatedCost=cost,CurrencyName=cur", new JSONObject()).put("submissionEndDate", due);
        if (!tender) {
            return copy(row, "tenderId=id,brifDescription=brief,requirementBrief=brief", out).put("endSubmissionDate", due)
                    .put("securityCode", Integer.toHexString(row.getString("id").hashCode()));
        }
        return copy(row, "TenderId=id,RequirementWorkBrief=brief,OrganizationName=orgName", out)
                .put("FavoriteTenderFlag", likes.contains(key) ? "1" : "0").put("ViewedTenderFlag", views.contains(key) ? "1" : "0");
    }

    /** Whether a row meets every criterion in c: ids, text, product and organization names, value and deadline. */
    private boolean matches(JSONObject row, Map<String, String> c) throws JSONException {
        for (String[] key : ID_CRITERIA) {
            if (c.containsKey(key[0]) && Collections.disjoint(csv(c.get(key[0])), csv(row.optString(key[1])))) return false;
        }
        String text = row.getString("text");
        if (c.containsKey("searchtext")) {
            String phrase = low(c.get("searchtext"));
            boolean anyWord = Arrays.stream(phrase.split("\\s+")).anyMatch(text::contains);
            if ("1".equals(c.get("txtsearchbysplitword")) ? !anyWord || text.contains(phrase)
                    : "2".equals(c.get("searchby")) ? !anyWord : !text.contains(phrase)) return false;
        }
        if (c.containsKey("productname") && !row.getString("prodNames").contains(low(c.get("productname")))) return false;
        if (c.containsKey("organizationname") && !low(row.getString("orgName")).contains(low(c.get("organizationname")))) return false;
        List<String> words = new ArrayList<>(csv(c.get("wordsearch")));
        for (String id : csv(c.get("keywordid"))) words.add(find(table("keywords"), "KeywordId", id).getString("KeywordName"));
        if (!words.isEmpty() && words.stream().noneMatch(word -> text.contains(low(word)))) return false;
        String op = c.containsKey("tendervalueoperator") ? VALUE_OPERATORS[Integer.parseInt(c.get("tendervalueoperator"))] : c.get("valueoperator");
        if (op != null) {
            double value = row.getDouble("cost"), from = Double.parseDouble(c.getOrDefault("tendervaluefrom", "0"));
            double to = c.containsKey("tendervalueto") ? Double.parseDouble(c.get("tendervalueto")) : Double.MAX_VALUE;
            boolean in = op.equals("=") ? value == from : op.equals("<") ? value < from : op.equals("<=") ? value <= from
                    : op.equals(">") ? value > from : op.equals(">=") ? value >= from : value >= from && value <= to;
            if (!in) return false;
        }
        DateTimeFormatter slashed = DateTimeFormatter.ofPattern("d/M/yyyy");
        LocalDate due = LocalDate.now().plusDays(row.getInt("due"));
        if (c.containsKey("deadlinefrom") && due.isBefore(LocalDate.parse(c.get("deadlinefrom"), slashed))) return false;
        return !c.containsKey("deadlineto") || !due.isAfter(LocalDate.parse(c.get("deadlineto"), slashed));
    }

    private JSONObject tenderDetail(JSONObject user, JSONObject t) throws JSONException {
        views.add(id(user) + ":" + t.getString("id"));
        JSONObject detail = copy(t, "TenderId=id,referenceNo=ref,brief,description=desc,TenderingAutority=orgName,prequalificationCriteria=pq,"
                + "CurrencyName=cur,ContactPerson=contact,ContactCountry=countryName,ContactState=stateName,contactCity=cityName,ContactAddress=addr",
                new JSONObject()).put("TenderEstimatedCost", money(t, "cost")).put("EarnestMoneyDeposite", money(t, "emd"))
                .put("DocumentFees", money(t, "fee")).put("Dedline", day(t.getInt("due"))).put("daysleft", String.valueOf(t.getInt("due")))
                .put("TenderOpeningDate", day(t.getInt("due") + 1));
        JSONObject site = copy(t, "SiteLocationCountry=countryName,SiteLocationState=stateName,SiteLocationCity=cityName", new JSONObject());
        return ok().put("TenderDocumentExist", !t.getString("docs").isEmpty()).put("response", new JSONArray().put(detail))
                .put("sitelocations", new JSONArray().put(site));
    }

    private JSONObject resultDetail(JSONObject user, JSONObject t, String service) throws JSONException {
        if (!t.getString("svc").equals(service)) throw new Fail("103", "No Data Found");
        JSONObject detail = copy(t, "tenderResultId=id,tenderNo=no,OrganizationName=orgName,requirementBrief=brief,resultDetail=result,"
                + "webSite=web,noOfBidsReceived=bids,qualifiedBiddersAfterTechEval=qual,notQualifiedBiddersAfterTechEval=unqual,"
                + "isContractAwarded=awarded,contractNo,CurrencySymbol=cur,contractorName=contractor,address=caddr,contractorEmailId=cemail,"
                + "contractorPhoneNo=cphone", new JSONObject()).put("submissionEndDate", day(t.getInt("due")))
                .put("formatedContractValue ", String.format(Locale.ENGLISH, "%,.0f", t.getDouble("value")))
                .put("contractDate", day(t.getInt("contract"))).put("workCompletionDate", day(t.getInt("done")));
        return ok().put("TotalDocs", csv(t.getString("docs")).size())
                .put("FAVTENDERID", likes.contains(id(user) + ":" + t.getString("id")) ? t.getString("id") : "")
                .put("tenderResultDtl", new JSONArray().put(detail))
                .put("tenderResultSiteLocationDtl", new JSONArray().put(copy(t, "TenderSiteLocation1=location", new JSONObject())));
    }

    private JSONArray documents(JSONObject row, String idKey) throws JSONException {
        JSONArray documents = new JSONArray();
        List<String> types = csv(row.getString("docs"));
        for (int i = 0; i < types.size(); i++) {
            documents.put(new JSONObject().put(idKey, row.getString("id") + "-" + (i + 1)).put("TenderDocumentType", types.get(i))
                    .put("TenderDocumentTypeId", String.valueOf(csv(data.getString("docTypes")).indexOf(types.get(i)) + 1))
                    .put("DocumentPath", host + "docs/" + row.getString("id") + "/" + (i + 1)));
        }
        return documents;
    }

    // ---- helpers

    private JSONArray table(String name) throws JSONException {
        return data.getJSONArray(name);
    }

    /** Rows of a list whose name holds the text, as {Id, Name, Type} where a type is given. */
    private JSONArray suggest(String name, String idKey, String nameKey, String text, String type) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject row : each(table(name))) {
            if (text == null || !low(row.getString(nameKey)).contains(low(text))) continue;
            found.put(type == null ? row : new JSONObject().put("Id", row.getString(idKey)).put("Name", row.getString(nameKey)).put("Type", type));
        }
        return found;
    }

    /** Copies into out the keys listed as "outKey=key" or "key", comma-separated. */
    private static JSONObject copy(JSONObject from, String keys, JSONObject out) throws JSONException {
        for (String pair : keys.split(",")) out.put(pair.split("=")[0], from.getString(pair.substring(pair.indexOf('=') + 1)));
        return out;
    }

    /** Rows whose key holds one of the comma-separated values. */
    private static JSONArray select(JSONArray rows, String key, String values) {
        JSONArray selected = new JSONArray();
        for (JSONObject row : each(rows)) if (csv(values).contains(row.optString(key))) selected.put(row);
        return selected;
    }

    private static JSONObject find(JSONArray rows, String key, String value) {
        for (JSONObject row : each(rows)) if (value != null && row.optString(key).equalsIgnoreCase(value)) return row;
        return null;
    }

    private static List<JSONObject> each(JSONArray rows) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) list.add(rows.optJSONObject(i));
        return list;
    }

    private static List<String> csv(String values) {
        List<String> list = new ArrayList<>();
        if (values != null) for (String value : values.split(",")) if (!value.trim().isEmpty()) list.add(value.trim());
        return list;
    }

    /** A request's keys, trimmed and in lower case, since the app sends one key in several spellings. */
    private static Map<String, String> request(String body) throws JSONException {
        JSONObject json = new JSONObject(body.trim().isEmpty() ? "{}" : body);
        Map<String, String> r = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!json.isNull(key)) r.put(low(key.trim()), json.get(key).toString().trim());
        }
        return r;
    }

    private void event(String method, Map<String, String> r) {
        events.add(method + " " + r);
        System.out.println(method + " " + r);
    }

    private static JSONObject reply(String code, String message) throws JSONException {
        return new JSONObject().put("status_code", code).put("status_msg", message);
    }

    private static JSONObject ok() throws JSONException {
        return reply("200", "SUCCESS");
    }

    private static String id(JSONObject user) {
        return user.optString("UserId");
    }

    private static boolean paid(JSONObject user) {
        return user.optString("UserStaus").equals("1");
    }

    private static String low(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    private static String day(int days) {
        return LocalDate.now().plusDays(days).format(DAY);
    }

    private static String money(JSONObject row, String key) throws JSONException {
        return String.format(Locale.ROOT, "%.2f", row.getDouble(key));
    }

    private static byte[] offerImage(String title) throws IOException {
        BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 600, 300);
        g.setColor(Color.WHITE);
        g.drawString(title, 40, 150);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
