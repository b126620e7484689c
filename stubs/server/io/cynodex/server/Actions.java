// Backend replacement: the actions the app calls, run on the in-memory Data, each answering the
// ApiResult keys the app reads.
package io.cynodex.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.cynodex.server.Data.Addon;
import io.cynodex.server.Data.Address;
import io.cynodex.server.Data.Cart;
import io.cynodex.server.Data.CartItem;
import io.cynodex.server.Data.Category;
import io.cynodex.server.Data.Order;
import io.cynodex.server.Data.OrderItem;
import io.cynodex.server.Data.PayMethod;
import io.cynodex.server.Data.PopSearch;
import io.cynodex.server.Data.Product;
import io.cynodex.server.Data.ServeType;
import io.cynodex.server.Data.Slot;
import io.cynodex.server.Data.Store;
import io.cynodex.server.Data.StorePrice;
import io.cynodex.server.Data.TagProd;
import io.cynodex.server.Data.User;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Runs one named action against the shared in-memory Data and fills an answer map that always
 * starts with "status": "ok". Errors leave through Fail, whose code is meant as the HTTP status.
 * Most actions read parameters through Req and act on the signed-in user in Req.user. The sign-in
 * actions also put a new session id in Req.newSession.
 */
class Actions {
    private static final String TAG = "Actions";
    /**
     * Actions that need no signed-in user. run also lets through every action whose name starts
     * with "store." or "category.".
     */
    private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("user.authenticate", "user.authToken",
            "user.authTokenFB", "user.authTokenGoogleAndroid", "user.registerApp", "user.resetPassword",
            "product.list", "product.info", "product.getAddons", "product.getAlternatives", "stats.popSearches",
            "cynodex.deliveryCost"));
    /**
     * The 62 letters and digits that random() draws from, for tokens, session ids and gateway
     * tokens.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RND = new SecureRandom();

    /** An error answer: its HTTP status and message. */
    static class Fail extends RuntimeException {
        /**
         * The HTTP status to answer with, such as 400, 401, 403, 404, 409 or 500 in the actions
         * below.
         */
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A request's parameters, uploaded files, session user and the session to set. */
    static class Req {
        /**
         * Raw text parameters. The helpers below turn a missing key into "", 0 or null, so no
         * action sees a null string.
         */
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        User user;
        /**
         * Filled only by session(), that is, only after a successful sign-in or registration.
         */
        String newSession;

        boolean has(String k) {
            // A value made only of whitespace counts as missing, the same as an absent key.
            return !s(k).trim().isEmpty();
        }

        String s(String k) {
            String v = params.get(k);
            return v == null ? "" : v;
        }

        /**
         * Missing or unparsable text gives 0, so "abc" and "" both read as 0, and " 2.5 " reads as
         * 2.5.
         */
        double d(String k) {
            try {
                return Double.parseDouble(s(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int i(String k) {
            // The cast truncates toward zero: "3.9" gives 3 and "-1.5" gives -1.
            return (int) d(k);
        }

        JsonElement json(String k) {
            // A blank value gives null, and callers treat null as "no criteria" or "no list". Text
            // that does not parse becomes a 400 Fail that names the key.
            if (!has(k))
                return null;
            try {
                return new JsonParser().parse(s(k));
            } catch (RuntimeException e) {
                throw new Fail(400, "Bad JSON in " + k);
            }
        }

        /** An int or list text such as "[3, 7]". */
        List<Integer> ids(String k) {
            List<Integer> out = new ArrayList<>();
            // Brackets, whitespace and quotes are stripped before splitting on commas, and only
            // positive all-digit pieces are kept. So "[3, 7]" gives [3, 7], "5" gives [5], and
            // "[0,-2,x]" gives an empty list.
            for (String t : s(k).replaceAll("[\\[\\]\\s\"]", "").split(","))
                if (!t.isEmpty() && t.matches("\\d+") && Integer.parseInt(t) > 0)
                    out.add(Integer.parseInt(t));
            return out;
        }
    }

    private final Data d;

    Actions(Data d) {
        this.d = d;
    }

    /**
     * The checks run in this order: the action name must have a dot, then the session rule
     * applies, then the action-specific code runs. Every case that reads u is an action outside
     * the session allowance, so u is non-null there.
     */
    Map<String, Object> run(String action, Req r) {
        // A name without a dot is refused as unknown even before the session check.
        if (!action.contains("."))
            throw new Fail(404, "Unknown action " + action);
        if (r.user == null && !PUBLIC.contains(action) && !action.startsWith("store.") && !action.startsWith("category."))
            throw new Fail(401, "Your session has expired, please log in again");
        // A LinkedHashMap keeps "status" as the first key, ahead of whatever the action adds.
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("status", "ok");
        User u = r.user;
        switch (action) {
            // ---- auth and user
            case "user.authenticate": {
                String name = r.s("username"), pass = r.s("password");
                User x = null;
                // The name can match the username (ignoring case, with '+' read as a space) or the
                // email (ignoring case). When several users match, the last one in d.users wins.
                for (User y : d.users)
                    if (sameName(y.username, name) || y.email.equalsIgnoreCase(name.trim()))
                        x = y;
                // An unknown user and a wrong password get the same answer. A user created by a
                // Facebook or Google sign-in has a null password, so it can never pass this check.
                if (x == null || !pass.equals(x.password))
                    throw new Fail(403, "Wrong username or password");
                // A reusable token is made only when createToken is exactly "true". Otherwise the
                // session carries a null token.
                session(r, res, x, r.s("createToken").equals("true") ? newToken(x) : null);
                break;
            }
            case "user.authToken": {
                // The token must map to an existing user whose username also matches the one sent.
                Integer id = d.tokens.get(r.s("token").trim());
                User x = id == null ? null : d.user(id);
                if (x == null || !sameName(x.username, r.s("username")))
                    throw new Fail(403, "Your session has expired, please log in");
                session(r, res, x, r.s("token").trim());
                break;
            }
            case "user.authTokenFB":
            case "user.authTokenGoogleAndroid": {
                String prefix = action.endsWith("FB") ? "facebook:" : "google:", tok = r.s("token").trim();
                if (!tok.startsWith(prefix) || !tok.contains("@"))
                    throw new Fail(403, "The sign-in was refused");
                String email = tok.substring(prefix.length());
                User x = d.userByEmail(email);
                if (x == null)
                    x = newUser(email, email.substring(0, email.indexOf('@')), null);
                session(r, res, x, newToken(x));
                break;
            }
            case "user.registerApp": {
                String email = r.s("email").trim();
                // The check needs one '@', no whitespace, and a dot somewhere after the '@'.
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    throw new Fail(400, "Please enter a valid email");
                if (r.s("password").length() < 6)
                    throw new Fail(400, "The password needs at least 6 characters");
                // Checked after the format and password length, so a malformed email gets 400 even
                // if it is taken.
                if (d.userByEmail(email) != null)
                    throw new Fail(409, "This email is already registered");
                User x = newUser(email, r.s("firstName"), r.s("password"));
                x.lang = r.s("lang");
                session(r, res, x, newToken(x));
                break;
            }
            case "user.resetPassword": {
                User x = d.userByEmail(r.s("email"));
                if (x == null)
                    throw new Fail(404, "There is no account with this email");
                // No mail is sent. The reset is only logged to standard error.
                System.err.println(TAG + ": password reset mail for " + x.email);
                break;
            }
            case "user.addFCMToken":
                // Adding the same token again is ignored.
                if (r.has("token") && !u.fcmTokens.contains(r.s("token")))
                    u.fcmTokens.add(r.s("token"));
                break;
            case "user.verifyPhone": {
                // Everything except '+' and digits is dropped, so "+1 (555) 123-4567" becomes
                // "+15551234567", which has 11 digits and passes the 8 to 15 digit rule.
                String phone = r.s("phone").replaceAll("[^+0-9]", "");
                if (!phone.matches("\\+\\d{8,15}"))
                    throw new Fail(400, "Please enter a valid phone number");
                u.pendingPhone = phone;
                // A zero-padded six-digit code, so a draw of 4821 gives "004821". It is only
                // printed to standard error.
                u.code = String.format("%06d", RND.nextInt(1000000));
                System.err.println(TAG + ": verification code for " + phone + ": " + u.code);
                break;
            }
            case "user.verifyCode":
                // Spaces in the entered code are ignored. A verifyPhone call must come first, or
                // pendingPhone is null.
                if (u.pendingPhone == null || !r.s("code").replaceAll("\\s", "").equals(u.code))
                    throw new Fail(400, "Wrong verification code");
                u.phone_checked = true;
                u.mobile = u.pendingPhone;
                // Both are cleared, so the same code can't verify a second time.
                u.pendingPhone = u.code = null;
                break;
            case "user.update":
                // Only the password is changed. A blank one is refused.
                if (!r.has("password"))
                    throw new Fail(400, "The password can't be empty");
                u.password = r.s("password");
                break;
            case "user.setPicture": {
                byte[] pic = r.files.get("picture");
                if (pic == null || pic.length == 0)
                    throw new Fail(400, "No picture received");
                // Each upload gets a fresh id. The earlier picture stays stored under its old id.
                u.id_image = d.newId();
                d.pictures.put(u.id_image, pic);
                break;
            }
            case "user.listAddress":
                res.put("addresses", u.addresses.stream().map(Actions::address).collect(Collectors.toList()));
                break;
            case "user.addAddress": {
                Address a = new Address();
                a.id_address = d.newId();
                a.id_user = u.id;
                a.alias = r.s("alias");
                a.full_name = r.s("fullName");
                a.address_line1 = r.s("addressLine1");
                a.address_line2 = r.s("addressLine2");
                a.city = r.s("city");
                a.state = r.s("state");
                a.zip_code = r.s("zipCode");
                a.country = r.s("country");
                a.latitude = r.d("latitude");
                a.longitude = r.d("longitude");
                // Only "true" or "1" makes the address primary.
                a.primary = r.s("primary").matches("true|1");
                if (a.address_line1.trim().isEmpty())
                    throw new Fail(400, "The address needs a street");
                // The flag is cleared on the user's other addresses before the new one is added.
                if (a.primary)
                    u.addresses.forEach(b -> b.primary = false);
                u.addresses.add(a);
                res.put("address", address(a));
                break;
            }
            case "user.removeAddress":
                // A missing or zero addressId matches nothing and so gives 404.
                if (!u.addresses.removeIf(a -> a.id_address == r.i("addressId")))
                    throw new Fail(404, "Address not found");
                break;
            case "user.listPayMethods":
                res.put("pay_methods", u.pay_methods);
                break;
            case "user.addPayMethod": {
                // The type is checked before the nonce, so an unknown type gets the type message.
                if (!r.s("type").matches("card|paypal|venmo"))
                    throw new Fail(400, "Unknown payment type");
                if (!r.has("nonce"))
                    throw new Fail(400, "The payment method was not authorized");
                PayMethod pm = new PayMethod();
                pm.id_paymethod = d.newId();
                pm.id_user = u.id;
                pm.type = r.s("type");
                pm.subtype = r.s("subtype");
                pm.alias = r.s("alias");
                pm.description = r.s("description");
                pm.extra = r.s("extra");
                pm.token = r.s("nonce");
                u.pay_methods.add(pm);
                res.put("pay_method", pm);
                break;
            }
            case "user.removePayMethod":
                if (!u.pay_methods.removeIf(pm -> pm.id_paymethod == r.i("payMethodId")))
                    throw new Fail(404, "Payment method not found");
                break;
            case "gateway.token":
                // The result is "sandbox_", 8 random lowercase characters, "_", then 16 more.
                res.put("token", "sandbox_" + random(8).toLowerCase() + "_" + random(16).toLowerCase());
                break;

            // ---- stores
            case "store.list": {
                JsonElement crit = r.json("criteria");
                boolean near = r.has("latitude") && r.has("longitude");
                // A missing distance means 7 miles. The distance filter is used only when both
                // latitude and longitude are sent.
                double max = r.has("distance") ? r.d("distance") : 7;
                List<Store> list = new ArrayList<>();
                for (Store s : d.stores) {
                    if (!s.active || !Criteria.match(crit, s, null))
                        continue;
                    // Changes go to a copy, so distance and slot fields never reach the shared
                    // store in d.stores.
                    Store v = Data.copy(s);
                    if (near) {
                        // The distance is rounded to two decimals before the limit test, so 7.004
                        // miles becomes 7.0 and passes the default limit.
                        v.distance = Data.round2(Data.miles(r.d("latitude"), r.d("longitude"), s.store_lat, s.store_lng));
                        if (v.distance > max)
                            continue;
                    }
                    if (r.s("showSlots").equals("true")) {
                        Slot n = d.nextSlot(s);
                        if (n != null) {
                            v.nextSlot = n.slot;
                            v.nextSlotDelivery = n.slotDelivery;
                        }
                    }
                    list.add(v);
                }
                // The list is sorted before paging. count is the size before paging, so the app
                // sees the full total.
                Criteria.sort(list, r.s("order"), null);
                res.put("stores", page(list, r));
                res.put("count", list.size());
                break;
            }
            case "store.info":
                res.put("store", store(r));
                break;
            case "store.getPictures":
                res.put("images", store(r).images);
                break;
            case "store.branches":
                // Lists stores whose id_main is the given id. With storeId missing or 0, none
                // match because id_main must be positive.
                res.put("stores", d.stores.stream().filter(s -> s.id_main == r.i("storeId") && s.id_main > 0)
                        .map(this::brief).collect(Collectors.toList()));
                break;
            case "store.nextSlot":
                res.put("slot", d.nextSlot(store(r)));
                break;
            case "store.slotsByDate":
                // Without a date, today's slots are listed.
                res.put("slots", d.slots(store(r), r.has("date") ? Data.parseDate(r.s("date")) : new Date()));
                break;
            case "cynodex.deliveryCost":
                res.put("deliveryPrice", d.deliveryPrice(store(r), r.d("latitude"), r.d("longitude")));
                break;

            // ---- categories
            case "category.listByStore":
                // The same tree is built in both actions. listByStore answers the root's children
                // and reads "storeId". listJSON answers a one-item list holding the root itself
                // and reads "storesId".
                res.put("categories", tree(root(), usedCats(r.ids("storeId"))).childs);
                break;
            case "category.listJSON":
                res.put("categories", Collections.singletonList(tree(root(), usedCats(r.ids("storesId")))));
                break;

            // ---- products
            case "product.list":
                productList(r, res);
                break;
            case "product.info":
                res.put("product", viewAt(product(r), r.i("storeId")));
                break;
            case "product.getAddons":
                // Keeps addons that belong to every store (id_store 0) or to the requested store.
                res.put("addons", product(r).addons.stream().filter(a -> a.id_store == 0 || a.id_store == r.i("storeId"))
                        .collect(Collectors.toList()));
                break;
            case "product.getAlternatives": {
                List<Product> alts = new ArrayList<>();
                for (int id : product(r).alts) {
                    Product p = d.product(id);
                    // With storeId 0, every existing alternative is kept. Otherwise only
                    // alternatives that have a price at that store are kept, whether or not the
                    // price is active.
                    if (p != null && (r.i("storeId") == 0 || d.price(p, r.i("storeId")) != null))
                        alts.add(viewAt(p, r.i("storeId")));
                }
                res.put("alternatives", alts);
                break;
            }
            case "product.rate": {
                Product p = product(r);
                int rate = r.i("rate");
                // Only a thumbs up (1) or down (-1) counts. rate_sum ends up as ups minus downs.
                if (rate != 1 && rate != -1)
                    throw new Fail(400, "The rate must be 1 or -1");
                if (rate > 0)
                    p.positive++;
                else
                    p.negative++;
                p.rate_count++;
                p.rate_sum += rate;
                break;
            }
            case "stats.popSearches": {
                List<PopSearch> list = new ArrayList<>(d.searches);
                // Searches are sorted by count, highest first, on a copy, so d.searches keeps its
                // order. Up to limit entries are answered, 10 by default.
                list.sort((a, b) -> b.count - a.count);
                res.put("popSearches", list.subList(0, Math.min(list.size(), r.has("limit") ? r.i("limit") : 10)));
                break;
            }
            case "stats.recentlyPurchased": {
                int sid = r.i("storeId");
                List<Order> mine = userOrders(u);
                // Orders are sorted newest first. The LinkedHashSet then keeps each product once,
                // at the place of its most recent purchase, and cancelled orders are skipped.
                mine.sort((a, b) -> b.order_date.compareTo(a.order_date));
                Set<Integer> ids = new LinkedHashSet<>();
                for (Order o : mine)
                    if (o.id_store == sid && !o.order_status.equals("cancelled"))
                        o.items.forEach(i -> ids.add(i.id_product));
                // The limit (10 by default) is applied before unknown products are dropped, so
                // fewer than limit may come back.
                res.put("products", ids.stream().limit(r.has("limit") ? r.i("limit") : 10).map(d::product)
                        .filter(p -> p != null).map(p -> viewAt(p, sid)).collect(Collectors.toList()));
                break;
            }

            // ---- cart
            case "shopCart.info":
                res.put("shopcart", cartView(u));
                break;
            case "shopCart.addProduct": {
                Product p = product(r);
                int sid = r.i("storeId");
                StorePrice sp = d.price(p, sid);
                // The product needs an active price at that very store.
                if (sp == null || !sp.active)
                    throw new Fail(400, "This product is not available in this store");
                // The quantity defaults to 1. Fractions are accepted, but zero or less is refused.
                double qty = r.has("quantity") ? r.d("quantity") : 1;
                if (qty <= 0)
                    throw new Fail(400, "The quantity must be at least 1");
                List<Addon> chosen = new ArrayList<>();
                JsonElement list = r.json("addons");
                if (list != null && list.isJsonArray())
                    for (JsonElement e : list.getAsJsonArray()) {
                        // Each entry is {"addonId": n, "value": v}. An addonId not among the
                        // product's addons refuses the whole request before the cart changes.
                        JsonObject o = e.getAsJsonObject();
                        Addon src = null;
                        for (Addon a : p.addons)
                            if (a.id_prodAddon == o.get("addonId").getAsInt())
                                src = a;
                        if (src == null)
                            throw new Fail(400, "Unknown addon " + o.get("addonId"));
                        // The addon is copied, so the choice stored in the cart never alters the
                        // product's own addon.
                        Addon a = Data.copy(src);
                        JsonPrimitive v = o.getAsJsonPrimitive("value");
                        // A number is stored as the value, so 2 gives value 2 and data null. Text
                        // keeps the addon's type as value and stores the text as data, so "no
                        // onions" gives data "no onions".
                        a.value = v.isNumber() ? v.getAsInt() : src.type;
                        a.data = v.isNumber() ? null : v.getAsString();
                        chosen.add(a);
                    }
                d.addToCart(d.cart(u.id), p, sid, qty, chosen);
                break;
            }
            case "shopCart.updateQtys": {
                JsonElement list = r.json("qtysArray");
                if (list == null || !list.isJsonArray())
                    throw new Fail(400, "No quantities received");
                // Every itemId is looked up before any quantity is set. An unknown id gives 404
                // from item() and leaves the whole cart unchanged.
                Map<CartItem, Double> qtys = new LinkedHashMap<>();
                for (JsonElement e : list.getAsJsonArray())
                    qtys.put(item(u, e.getAsJsonObject().get("itemId").getAsInt()), e.getAsJsonObject().get("quantity").getAsDouble());
                qtys.forEach((i, q) -> i.quantity = q);
                // Any quantity below 1, such as 0 or 0.5, removes the line.
                d.cart(u.id).items.removeIf(i -> i.quantity < 1);
                break;
            }
            case "shopCart.removeItem":
                // item() throws 404 when the id is not in the cart, so nothing is removed
                // silently.
                d.cart(u.id).items.remove(item(u, r.i("itemId")));
                break;
            case "shopCart.setCoupon":
                d.applyCoupon(d.cart(u.id), u, r.s("couponCode"));
                break;
            case "shopCart.removeCoupon":
                d.cart(u.id).coupon = null;
                break;
            case "shopCart.addOrder": {
                Order o = order(u, r.i("orderId"));
                int added = 0;
                // Reorder: only lines whose product still has an active price in that order's
                // store are added, with copied addons. The other lines are skipped without error
                // unless none remain.
                for (OrderItem oi : o.items) {
                    Product p = d.product(oi.id_product);
                    StorePrice sp = p == null ? null : d.price(p, o.id_store);
                    if (sp != null && sp.active) {
                        d.addToCart(d.cart(u.id), p, o.id_store, oi.quantity, Data.copy(oi).addons);
                        added++;
                    }
                }
                if (added == 0)
                    throw new Fail(400, "None of these products is available now");
                break;
            }
            case "shopCart.checkout":
                res.put("order", view(checkout(u, r)));
                break;

            // ---- orders
            case "order.list": {
                List<Order> list = new ArrayList<>();
                for (Order o : userOrders(u)) {
                    // Each order goes through d.advance before the criteria test, so the filter
                    // sees the state advance leaves.
                    d.advance(o);
                    if (Criteria.match(r.json("criteria"), o, null))
                        list.add(o);
                }
                // The default order is the latest pickup date first.
                Criteria.sort(list, r.has("order") ? r.s("order") : "pickup_date desc", null);
                // Only the orders on the requested page are turned into views.
                res.put("orders", page(list, r).stream().map(this::view).collect(Collectors.toList()));
                res.put("count", list.size());
                break;
            }
            case "order.info": {
                Order o = order(u, r.i("orderId"));
                d.advance(o);
                res.put("orderInfo", view(o));
                break;
            }
            case "fulfill.acceptMissing": {
                Order o = null;
                OrderItem it = null;
                // Searches the items of every order of this user. If the id were repeated, the
                // last match would win.
                for (Order x : userOrders(u))
                    for (OrderItem i : x.items)
                        if (i.id_item == r.i("itemId")) {
                            o = x;
                            it = i;
                        }
                if (it == null)
                    throw new Fail(404, "Item not found");
                // An explicit prodId wins over the suggested replacement. With neither, the
                // product id is 0.
                Product p = d.product(r.has("prodId") ? r.i("prodId") : it.replaceSuggestion);
                StorePrice sp = p == null ? null : d.price(p, o.id_store);
                if (sp == null)
                    throw new Fail(400, "The replacement is not available");
                // The item is replaced in place at the store's current price and tax. Its addons,
                // missing flag and suggestion are cleared, then changed() recomputes the order.
                it.id_product = p.id_product;
                it.price = sp.store_price;
                it.tax = sp.tax;
                it.addons = new ArrayList<>();
                it.missing = false;
                it.replaceSuggestion = 0;
                changed(o);
                break;
            }
            case "fulfill.removeProduct": {
                // prodId is the order item's id; a product id is accepted too.
                Order o = order(u, r.i("orderId"));
                OrderItem it = null;
                for (OrderItem i : o.items)
                    if (i.id_item == r.i("prodId") || it == null && i.id_product == r.i("prodId"))
                        it = i;
                if (it == null)
                    throw new Fail(404, "Item not found");
                o.items.remove(it);
                changed(o);
                break;
            }
            default:
                throw new Fail(404, "Unknown action " + action);
        }
        return res;
    }

    // ---- auth helpers

    private static boolean sameName(String a, String b) {
        // Both sides read '+' as a space, are trimmed and compared ignoring case, so "Ann+Lee"
        // equals "ann lee ".
        return a.replace('+', ' ').trim().equalsIgnoreCase(b.replace('+', ' ').trim());
    }

    private static String random(int n) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++)
            sb.append(CHARS.charAt(RND.nextInt(CHARS.length())));
        return sb.toString();
    }

    private String newToken(User u) {
        // The token is kept in d.tokens so a later user.authToken can find the user.
        String t = random(32);
        d.tokens.put(t, u.id);
        return t;
    }

    private User newUser(String email, String firstName, String password) {
        User u = new User();
        u.id = d.newId();
        u.email = email;
        u.firstName = firstName;
        u.password = password;
        // The username is the email's local part without characters outside letters, digits, '.',
        // '_' and '-'. If it is taken, 2, 3 and so on are appended, so "ann" becomes "ann2", then
        // "ann3".
        String base = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9._-]", "");
        u.username = base;
        for (int k = 2; d.users.stream().anyMatch(x -> sameName(x.username, u.username)); k++)
            u.username = base + k;
        d.users.add(u);
        return u;
    }

    private void session(Req r, Map<String, Object> res, User u, String token) {
        // Each sign-in makes a new 24-character session id mapped to the user. expire is 30 days
        // in seconds, that is 2,592,000. The token may be null.
        r.newSession = random(24);
        d.sessions.put(r.newSession, u.id);
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("user", true);
        s.put("userInfo", u);
        s.put("expire", 30 * 86400);
        s.put("token", token);
        res.put("session", s);
    }

    // ---- views

    /** The address in snake_case plus the camelCase names. */
    private static JsonObject address(Address a) {
        // Data.OUT writes the snake_case fields. The camelCase names are added on top for the
        // parts of the app that read those.
        JsonObject o = Data.OUT.toJsonTree(a).getAsJsonObject();
        o.addProperty("addressId", a.id_address);
        o.addProperty("fullName", a.full_name);
        o.addProperty("addressLine1", a.address_line1);
        o.addProperty("addressLine2", a.address_line2);
        o.addProperty("zipCode", a.zip_code);
        return o;
    }

    /** A store nested in a product, cart item or order: no timetable (the app serializes those). */
    private Store brief(Store s) {
        Store v = Data.copy(s);
        // Nested stores get an empty timetable list on the copy. The shared store keeps its own.
        v.timetable = new ArrayList<>();
        return v;
    }

    private Store store(Req r) {
        Store s = d.store(r.i("storeId"));
        if (s == null)
            throw new Fail(404, "Store not found");
        return s;
    }

    private Product product(Req r) {
        Product p = d.product(r.i("prodId"));
        if (p == null)
            throw new Fail(404, "Product not found");
        return p;
    }

    private Category root() {
        // The first category with parent_id 0 is the root. Without one, the category and product
        // list actions fail with 500.
        for (Category c : d.categories)
            if (c.parent_id == 0)
                return c;
        throw new Fail(500, "No root category");
    }

    /** The categories of products with an active price in those stores (all when none), with their ancestors. */
    private Set<Integer> usedCats(List<Integer> storeIds) {
        Set<Integer> used = new HashSet<>();
        for (Product p : d.products)
            if (p.storePrices.stream().anyMatch(sp -> sp.active && (storeIds.isEmpty() || storeIds.contains(sp.id_store))))
                used.addAll(withAncestors(p.cats));
        return used;
    }

    private Set<Integer> withAncestors(List<Integer> ids) {
        Set<Integer> out = new HashSet<>();
        for (int id : ids)
            for (Category c = d.category(id); c != null && out.add(c.id_category); c = d.category(c.parent_id))
                ;
        return out;
    }

    private Category tree(Category c, Set<Integer> used) {
        // The category is copied, and only children present in used are added, recursively. The
        // category passed in is always kept, even when it is not in used.
        Category v = Data.copy(c);
        for (Category x : d.categories)
            if (x.parent_id == c.id_category && used.contains(x.id_category))
                v.childs.add(tree(x, used));
        return v;
    }

    private static <T> List<T> page(List<T> list, Req r) {
        // The offset is clamped to 0..size. A missing pageSize means all, and a negative one means
        // none. With 25 items, offset 20 and pageSize 10, items 20 to 24 come back, which is 5.
        int from = Math.min(Math.max(r.i("offset"), 0), list.size());
        int size = r.has("pageSize") ? r.i("pageSize") : list.size();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(size, 0))));
    }

    private List<StorePrice> prices(Product p, List<Integer> scope) {
        // Inactive prices are kept too. Callers filter on active where it matters.
        return p.storePrices.stream().filter(sp -> scope.contains(sp.id_store)).collect(Collectors.toList());
    }

    /** In one store: storePrices = [that store's]; otherwise every in-scope price and a store per price. */
    private Product view(Product p, List<Integer> scope, boolean single) {
        Product v = Data.copy(p);
        v.storePrices = prices(p, scope);
        v.categories = p.cats.stream().map(d::category).map(Data::copy).collect(Collectors.toList());
        // Only one store: the product carries that store's id. Otherwise each in-scope price is
        // listed with a brief copy of its store holding that price.
        if (single) {
            v.id_store = scope.get(0);
        } else {
            v.stores = new ArrayList<>();
            for (StorePrice sp : v.storePrices) {
                Store s = brief(d.store(sp.id_store));
                s.storePrices = sp;
                v.stores.add(s);
            }
        }
        return v;
    }

    /** The product at one store, or with all its prices when that store doesn't sell it. */
    private Product viewAt(Product p, int storeId) {
        // A price at that store is enough, even an inactive one. With no price there, for example
        // storeId 0, the view holds every store's price.
        if (d.price(p, storeId) != null)
            return view(p, Collections.singletonList(storeId), true);
        return view(p, p.storePrices.stream().map(sp -> sp.id_store).collect(Collectors.toList()), false);
    }

    private Order view(Order o) {
        Order v = Data.copy(o);
        // The store, user and product views are set on the copy v.
        v.store = brief(d.store(o.id_store));
        v.user = d.user(o.id_user);
        for (OrderItem i : v.items) {
            i.product = viewAt(d.product(i.id_product), o.id_store);
            if (i.replaceSuggestion > 0)
                i.suggestedItem = viewAt(d.product(i.replaceSuggestion), o.id_store);
        }
        return v;
    }

    private Map<String, Object> cartView(User u) {
        Cart c = d.cart(u.id);
        // Totals are summed over the raw lines. With lines of 2 at 2.50 and 1 at 1.00, a tax of
        // 0.20 per unit and a discount of 1, itemsCount is 3, subtotal 6.00, tax 0.60 and total
        // 5.60.
        double qty = 0, sub = 0, tax = 0, disc = Data.discount(c);
        List<CartItem> items = new ArrayList<>();
        for (CartItem i : c.items) {
            CartItem v = Data.copy(i);
            v.product = viewAt(d.product(i.id_product), i.id_store);
            v.store = brief(d.store(i.id_store));
            items.add(v);
            qty += i.quantity;
            sub += i.price * i.quantity;
            tax += i.tax * i.quantity;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("itemsCount", qty);
        m.put("subtotal", Data.round2(sub));
        m.put("discount", disc);
        m.put("tax", Data.round2(tax));
        m.put("total", Data.round2(sub + tax - disc));
        m.put("id_user", u.id);
        m.put("items", items);
        m.put("coupon", c.coupon);
        return m;
    }

    // ---- products

    /** Product keys beyond fields: id_category (with ancestors), id_tag, the in-scope prices, store_price (their minimum). */
    private BiFunction<Object, String, Object> productKeys(List<Integer> scope) {
        return (o, k) -> {
            Product p = (Product) o;
            switch (k) {
                case "id_category":
                    return withAncestors(p.cats);
                case "id_tag":
                    return p.tagIds;
                case "$$assoc.storePrices$$":
                    return prices(p, scope);
                case "store_price":
                    // The lowest active in-scope price, or 0 when none is active. With 3.49 active
                    // and 2.99 inactive, it gives 3.49.
                    return prices(p, scope).stream().filter(sp -> sp.active).mapToDouble(sp -> sp.store_price).min().orElse(0);
                default:
                    return null;
            }
        };
    }

    private void productList(Req r, Map<String, Object> res) {
        List<Integer> scope = r.ids("storeId");
        // Exactly one id counts as one store only when it was not sent as a list, so "5" is one
        // store but "[5]" lists every store's price.
        boolean single = scope.size() == 1 && !r.s("storeId").trim().startsWith("[");
        // With no store given, the scope is every active store, limited by distance (7 miles by
        // default) only when latitude is sent.
        if (scope.isEmpty())
            for (Store s : d.stores)
                if (s.active && (!r.has("latitude") || Data.miles(r.d("latitude"), r.d("longitude"), s.store_lat, s.store_lng)
                        <= (r.has("distance") ? r.d("distance") : 7)))
                    scope.add(s.id_store);
        BiFunction<Object, String, Object> keys = productKeys(scope);
        JsonElement crit = r.json("criteria");
        List<Product> all = new ArrayList<>();
        for (Product p : d.products)
            if (!prices(p, scope).isEmpty() && Criteria.match(crit, p, keys)
                    && Criteria.match(r.json("catsCriteria"), p, keys) && Criteria.match(r.json("tagsCriteria"), p, keys))
                all.add(p);
        Criteria.sort(all, r.s("order"), keys);
        // Facets come from every match, not just the page. Categories include ancestors, and
        // TreeSets keep them sorted.
        Set<Integer> cats = new TreeSet<>(), tags = new TreeSet<>();
        Set<String> brands = new TreeSet<>();
        for (Product p : all) {
            cats.addAll(withAncestors(p.cats));
            tags.addAll(p.tagIds);
            // Empty brands are left out of the brand list.
            if (!p.brand.isEmpty())
                brands.add(p.brand);
        }
        // The root is dropped, since every category with a parent chain leads to it.
        cats.remove(root().id_category);
        res.put("products", page(all, r).stream().map(p -> view(p, scope, single)).collect(Collectors.toList()));
        res.put("count", all.size());
        res.put("categories", cats.stream().map(d::category).map(Data::copy).collect(Collectors.toList()));
        res.put("brands", brands);
        // Tags are answered in d.tags order, keeping only those used by a match.
        List<TagProd> tagList = new ArrayList<>();
        for (TagProd t : d.tags)
            if (tags.contains(t.id_tag))
                tagList.add(t);
        res.put("tags", tagList);
        String term = searchTerm(crit);
        // The search counts only on the first page and not for single-item lookups. A missing
        // pageSize reads as 0, so it still counts.
        if (term != null && r.i("offset") == 0 && r.i("pageSize") != 1)
            logSearch(term);
    }

    /** The prod_name LIKE text of a criteria, without its % signs. */
    private static String searchTerm(JsonElement c) {
        // Arrays and objects are searched depth first, and the first prod_name $like found wins.
        // "%Milk %" gives "milk".
        if (c != null && c.isJsonArray())
            for (JsonElement e : c.getAsJsonArray()) {
                String t = searchTerm(e);
                if (t != null)
                    return t;
            }
        if (c != null && c.isJsonObject())
            for (Map.Entry<String, JsonElement> e : c.getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                if (e.getKey().equals("prod_name") && v.isJsonObject() && v.getAsJsonObject().has("$like"))
                    return v.getAsJsonObject().get("$like").getAsString().replace("%", "").trim().toLowerCase();
                String t = searchTerm(v);
                if (t != null)
                    return t;
            }
        return null;
    }

    private void logSearch(String term) {
        // A term made only of % signs ends up empty and is not counted.
        if (term.isEmpty())
            return;
        PopSearch ps = null;
        // Terms are matched ignoring case. Each search adds one to the count and stamps the
        // current time.
        for (PopSearch x : d.searches)
            if (x.search.equalsIgnoreCase(term))
                ps = x;
        if (ps == null) {
            ps = new PopSearch();
            ps.search = term;
            d.searches.add(ps);
        }
        ps.count++;
        ps.last_search = Data.iso(new Date());
    }

    // ---- cart and orders

    private CartItem item(User u, int id) {
        // Only the current user's cart is searched.
        for (CartItem i : d.cart(u.id).items)
            if (i.id_item == id)
                return i;
        throw new Fail(404, "This item is no longer in your cart");
    }

    private List<Order> userOrders(User u) {
        return d.orders.stream().filter(o -> o.id_user == u.id).collect(Collectors.toList());
    }

    private Order order(User u, int id) {
        // Orders of other users give the same 404 as ids that don't exist.
        for (Order o : userOrders(u))
            if (o.id_order == id)
                return o;
        throw new Fail(404, "Order not found");
    }

    private void changed(Order o) {
        // Totals are recomputed before the change time is stamped.
        Data.recompute(o);
        o.last_change = new Date();
    }

    /** The session cart's lines of one store become an order (shopCart.checkout). */
    private Order checkout(User u, Req r) {
        Cart c = d.cart(u.id);
        Store s = store(r);
        // Only this store's lines are used, so one cart can hold lines from several stores.
        List<CartItem> items = c.items.stream().filter(i -> i.id_store == s.id_store).collect(Collectors.toList());
        if (items.isEmpty())
            throw new Fail(400, "Your cart has no products from this store");
        String type = r.s("serveType");
        ServeType st = s.serve(type);
        if (st == null)
            throw new Fail(400, "This store does not offer " + type);
        JsonElement sdj = r.json("serveData"), pdj = r.json("payData");
        // Missing or non-object serveData or payData act as empty objects, so the checks below
        // give their own messages.
        JsonObject sd = sdj != null && sdj.isJsonObject() ? sdj.getAsJsonObject() : new JsonObject();
        JsonObject pd = pdj != null && pdj.isJsonObject() ? pdj.getAsJsonObject() : new JsonObject();

        Order o = new Order();
        o.id_order = d.newId();
        // An id of 1042 gives the code "CX-1042".
        o.order_code = "CX-" + o.id_order;
        o.id_user = u.id;
        o.id_store = s.id_store;
        o.serveType = type;
        o.delivery = type.equals("delivery");
        // External delivery applies only to delivery orders whose serve type has extDelivery set.
        o.ext_delivery = o.delivery && st.serveData.extDelivery;
        for (CartItem i : items) {
            OrderItem oi = new OrderItem();
            oi.id_item = d.newId();
            oi.id_product = i.id_product;
            // Quantities are rounded half up, so 2.4 gives 2 and 2.5 gives 3.
            oi.quantity = (int) Math.round(i.quantity);
            oi.price = i.price;
            oi.tax = i.tax;
            // This is the same list object as the cart line's. That line is removed from the cart
            // below.
            oi.addons = i.addons;
            o.items.add(oi);
        }
        // Every type except pickup needs one of the user's own addresses.
        if (!type.equals("pickup")) {
            int aid = sd.has("addressId") ? sd.get("addressId").getAsInt() : 0;
            Address a = u.addresses.stream().filter(x -> x.id_address == aid).findFirst()
                    .orElseThrow(() -> new Fail(400, "Please choose an address"));
            o.receiver_name = a.full_name;
            o.address = a.address_line1 + (a.address_line2 == null || a.address_line2.isEmpty() ? "" : ", " + a.address_line2);
            o.zipcode = a.zip_code;
            o.city = a.city;
            o.latitude = a.latitude;
            o.longitude = a.longitude;
        }
        // A provider order is due in the serve type's time, but at least 60 minutes: a time of 45
        // gives 60 minutes and 90 gives 90. Other types need a non-null slot.
        if (type.equals("provider"))
            o.pickup_date = new Date(System.currentTimeMillis() + Math.max(st.serveData.time, 60) * 60000L);
        else if (sd.has("slot") && !sd.get("slot").isJsonNull())
            o.pickup_date = Data.parseDate(sd.get("slot").getAsString());
        else
            throw new Fail(400, "Please choose a time slot");
        // The external delivery price is computed from the order's address. Otherwise the serve
        // type's fixed price is used.
        o.delivery_cost = o.ext_delivery ? d.deliveryPrice(s, o.latitude, o.longitude).price : st.price;
        o.payType = r.s("payType");
        // Online payment needs one of the user's saved pay methods. Other payment types may carry
        // a bill amount.
        if (o.payType.equals("online")) {
            o.id_paymethod = pd.has("payMethodId") ? pd.get("payMethodId").getAsInt() : 0;
            if (u.pay_methods.stream().noneMatch(pm -> pm.id_paymethod == o.id_paymethod))
                throw new Fail(400, "Please choose a payment method");
        } else if (pd.has("bill") && !pd.get("bill").isJsonNull())
            o.bill = pd.get("bill").getAsDouble();
        o.notes = r.s("notes");
        o.tip = Data.round2(r.d("tip"));
        // The order is recomputed first so the subtotal is known, then the discount is capped at
        // it, then recomputed again. A discount of 10 on a subtotal of 7.50 gives 7.50.
        Data.recompute(o);
        // A coupon applies only when it is for every store (0) or for this one.
        boolean coupon = c.coupon != null && (c.coupon.store_id == 0 || c.coupon.store_id == s.id_store);
        if (coupon)
            o.coupon_discount = Math.min(Data.discount(c), o.subtotal);
        Data.recompute(o);
        // As the app's delivery step: the total without tax
        if (o.total - o.tax < st.minimum)
            throw new Fail(400, String.format("The minimum for %s is %.2f", type, st.minimum));
        // Every check above throws before the cart, coupon or order list changes, so a refused
        // checkout leaves them as they were. Only ids from d.newId are used up. The coupon is
        // spent only here.
        if (coupon) {
            o.id_coupon = c.coupon.id_coupon;
            c.coupon = null;
        }
        o.order_date = o.last_change = new Date();
        // Only this store's lines leave the cart.
        c.items.removeAll(items);
        for (OrderItem oi : o.items)
            d.product(oi.id_product).prod_pop += oi.quantity;
        d.orders.add(o);
        return o;
    }
}
