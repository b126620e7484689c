// Backend replacement: the server's in-memory data (loaded from seed.json), its model classes with
// the JSON names the app reads, and the rules on them: prices, totals, coupons, slots,
// delivery cost and the order status simulator.
package io.cynodex.server;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Data {

    /** Kept on the server, never sent. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Own {}

    public List<User> users = new ArrayList<>();
    public Map<String, Integer> tokens = new HashMap<>();
    public Map<String, Integer> sessions = new HashMap<>();
    public List<Store> stores = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public List<TagProd> tags = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<Coupon> coupons = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Driver> drivers = new ArrayList<>();
    public List<PopSearch> searches = new ArrayList<>();
    public Map<Integer, Cart> carts = new HashMap<>();
    public Map<Integer, byte[]> pictures = new HashMap<>();
    /** Time between two steps of an active order; 0 stops the simulator. */
    public long stepMillis = 30000;
    public int nextId = 10000;

    public static class User {
        public int id, id_image, acc_points;
        public String username, firstName, email, mobile;
        public boolean phone_checked;
        @Own public String password, lang, pendingPhone, code;
        @Own public List<String> fcmTokens = new ArrayList<>();
        @Own public List<Address> addresses = new ArrayList<>();
        @Own public List<PayMethod> pay_methods = new ArrayList<>();
    }

    public static class Address {
        public int id_address, id_user;
        public String alias, full_name, address_line1, address_line2 = "", city, state, zip_code, country;
        public double latitude, longitude;
        public boolean primary;
    }

    public static class PayMethod {
        public int id_paymethod, id_user;
        public String type, subtype, alias, description, extra;
        @Own public String token;
    }

    public static class Store {
        public int id_store, id_main, max_orders;
        public String store_name, short_name, store_type = "store", branch_desc = "", address, city, state,
                zip_code, country, kind, subkind, tags = "", domain;
        public double store_pop, store_lat, store_lng, distance, fee_mile;
        public boolean active = true, accept_cash, accept_online_pay, pay_comm_to_user;
        public List<Image> images = new ArrayList<>();
        public List<TimeTable> timetable = new ArrayList<>();
        public List<ServeType> serveTypes = new ArrayList<>();
        public List<ExtraInfo> extraInfo = new ArrayList<>();
        public Date nextSlot, nextSlotDelivery;
        public StorePrice storePrices;

        public ServeType serve(String name) {
            for (ServeType st : serveTypes)
                if (st.serveType.equals(name))
                    return st;
            return null;
        }
    }

    public static class TimeTable {
        public String day_id, open, close;
    }

    public static class ServeType {
        public int id_sstype, id_store;
        public String serveType;
        public double price, minimum;
        public ServeData serveData = new ServeData();
    }

    public static class ServeData {
        public boolean extDelivery;
        public String deliveryBy = "", info = "";
        public double maxDistance;
        public int time;
    }

    public static class ExtraInfo {
        public int id_storeinfo, id_store;
        public String name, value;
    }

    public static class Image {
        public int id_image;
        public String image_type, name, subtype, description, uri;
        public ProdPics prod_pics;
    }

    public static class ProdPics {
        public int id_picture, id_image, id_product, id_store;
    }

    public static class Category {
        public int id_category, parent_id;
        public String name, name_es, icon = "";
        public float popularity;
        public List<Category> childs = new ArrayList<>();
        public List<Object> products = new ArrayList<>();
    }

    public static class TagProd {
        public int id_tag, popularity;
        public String tag_name;
    }

    public static class Product {
        public int id_product, id_image, id_store, positive, negative, rate_count, rate_sum;
        public String prod_code, prod_name, prod_desc = "", name, description, brand = "", size, flags = "";
        public double prod_pop;
        public List<StorePrice> storePrices = new ArrayList<>();
        public List<Image> images = new ArrayList<>();
        public List<Category> categories;
        public List<Store> stores;
        @Own public List<Integer> cats = new ArrayList<>(), tagIds = new ArrayList<>(), alts = new ArrayList<>();
        @Own public List<Addon> addons = new ArrayList<>();
    }

    public static class StorePrice {
        public int id_store;
        public double store_price, real_price, tax, net_price;
        public boolean active = true, promo;
        public String name, description, size;
    }

    public static class Addon {
        public int id_prodAddon, id_store, type, value;
        public String name, options = "", extra = "", data;
        public double price;
    }

    public static class Coupon {
        public int id_coupon, count, count_user, store_id;
        public String coupon_code, coupon_type;
        public double discount;
        public Date expire;
    }

    public static class Cart {
        public int id_user;
        public List<CartItem> items = new ArrayList<>();
        public Coupon coupon;
    }

    public static class CartItem {
        public int id_item, id_product, id_store;
        public double quantity, price, tax, net_price;
        public boolean active = true;
        public List<Addon> addons = new ArrayList<>();
        public Product product;
        public Store store;
    }

    public static class Order {
        public int id_order, id_user, id_store, delivery_status, id_paymethod;
        public String order_code, order_status = "pending", acceptance = "waiting", payment_status = "pending",
                serveType, payType, notes, receiver_name, address, zipcode, city;
        public Date order_date, last_change, pickup_date;
        public boolean delivery, ext_delivery;
        public double subtotal, tax, delivery_cost, coupon_discount, tip, total, items_count, bill,
                latitude, longitude, delivery_lat, delivery_lng;
        public List<OrderItem> items = new ArrayList<>();
        public Store store;
        public User user;
        public Driver driver;
        @Own public int id_coupon;
    }

    public static class OrderItem {
        public int id_item, id_order, id_product, quantity, replaceSuggestion;
        public double price, tax, net_price, amount, net_amount;
        public String status = "pending", notes;
        public boolean missing;
        public List<Addon> addons = new ArrayList<>();
        public Product product, suggestedItem;
    }

    public static class Driver {
        public int id_driver;
        public String username, firstName, vehicle;
    }

    public static class PopSearch {
        public String search, last_search;
        public int count;
    }

    public static class Slot {
        public Date slot, slotDelivery;
        public int ordenes;
    }

    public static class DeliveryPrice {
        public double price, distance, time;
        public String country;
    }

    // ---- JSON

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    static final TypeAdapter<Date> DATES = new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter w, Date v) throws IOException {
            if (v == null)
                w.nullValue();
            else
                w.value(iso(v));
        }

        @Override
        public Date read(JsonReader r) throws IOException {
            if (r.peek() == JsonToken.NULL) {
                r.nextNull();
                return null;
            }
            return parseDate(r.nextString());
        }
    };

    static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, DATES).create();
    static final Gson OUT = new GsonBuilder().registerTypeAdapter(Date.class, DATES).disableHtmlEscaping()
            .addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getAnnotation(Own.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> c) {
                    return false;
                }
            }).create();

    public static String iso(Date d) {
        return ISO.format(d.toInstant());
    }

    /** ISO-8601 with or without millis, Z, an offset or none (local time), or epoch millis. */
    public static Date parseDate(String s) {
        s = s.trim();
        if (s.matches("-?\\d+"))
            return new Date(Long.parseLong(s));
        // A '+' sent unencoded arrives as a space.
        s = s.replaceFirst(" (\\d\\d:?\\d\\d)$", "+$1").replace(' ', 'T');
        TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parse(s);
        if (t.isSupported(ChronoField.OFFSET_SECONDS))
            return Date.from(OffsetDateTime.from(t).toInstant());
        return Date.from(LocalDateTime.from(t).atZone(ZoneId.systemDefault()).toInstant());
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T o) {
        return o == null ? null : (T) GSON.fromJson(GSON.toJsonTree(o), o.getClass());
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // ---- loading

    public static Data load(String path) throws IOException {
        Data d = GSON.fromJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Data.class);
        d.fill();
        return d;
    }

    /** Derives what the seed leaves out: store and product images, net prices, order totals. */
    private void fill() {
        for (Store s : stores) {
            String[] names = {"logo", "details", "background", "marker"};
            if (s.images.isEmpty())
                for (int k = 0; k < names.length; k++)
                    s.images.add(image(s.id_store * 10 + k + 1, names[k]));
            for (ServeType st : s.serveTypes)
                st.id_store = s.id_store;
        }
        for (Product p : products) {
            if (p.images.isEmpty()) {
                Image i = image(p.id_product, "base");
                i.subtype = "base";
                i.prod_pics = new ProdPics();
                i.prod_pics.id_image = i.prod_pics.id_picture = p.id_product;
                i.prod_pics.id_product = p.id_product;
                p.images.add(i);
            }
            for (StorePrice sp : p.storePrices) {
                sp.net_price = round2(sp.store_price + sp.tax);
            }
        }
        for (Order o : orders) {
            if (o.last_change == null)
                o.last_change = o.order_date;
            recompute(o);
        }
    }

    private static Image image(int id, String name) {
        Image i = new Image();
        i.id_image = id;
        i.name = name;
        i.uri = "image/" + id + "/0";
        return i;
    }

    // ---- lookups

    public int newId() {
        return nextId++;
    }

    public User user(int id) {
        for (User u : users)
            if (u.id == id)
                return u;
        return null;
    }

    public User userByEmail(String email) {
        for (User u : users)
            if (u.email.equalsIgnoreCase(email.trim()))
                return u;
        return null;
    }

    public Store store(int id) {
        for (Store s : stores)
            if (s.id_store == id)
                return s;
        return null;
    }

    public Product product(int id) {
        for (Product p : products)
            if (p.id_product == id)
                return p;
        return null;
    }

    public Category category(int id) {
        for (Category c : categories)
            if (c.id_category == id)
                return c;
        return null;
    }

    public StorePrice price(Product p, int storeId) {
        for (StorePrice sp : p.storePrices)
            if (sp.id_store == storeId)
                return sp;
        return null;
    }

    public Cart cart(int userId) {
        return carts.computeIfAbsent(userId, k -> {
            Cart c = new Cart();
            c.id_user = k;
            return c;
        });
    }

    public static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    // ---- cart

    /** Bit 2 (add) and bit 4 (extra) add the price each; a single-choice option "name:p" adds p. */
    public static double addonPrice(Addon a) {
        if (a.data != null) {
            if ((a.type & 32) == 0)
                return 0;
            try {
                return Double.parseDouble(a.data.substring(a.data.lastIndexOf(':') + 1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return ((a.value & 2) != 0 ? a.price : 0) + ((a.value & 4) != 0 ? a.price : 0);
    }

    /** Adds to an identical line (same product, store and addons) or makes a new one. */
    public CartItem addToCart(Cart cart, Product p, int storeId, double qty, List<Addon> addons) {
        String key = GSON.toJson(addons);
        for (CartItem i : cart.items)
            if (i.id_product == p.id_product && i.id_store == storeId && GSON.toJson(i.addons).equals(key)) {
                i.quantity += qty;
                return i;
            }
        StorePrice sp = price(p, storeId);
        CartItem i = new CartItem();
        i.id_item = newId();
        i.id_product = p.id_product;
        i.id_store = storeId;
        i.quantity = qty;
        i.addons = addons;
        i.price = sp.store_price;
        for (Addon a : addons)
            i.price += addonPrice(a);
        i.price = round2(i.price);
        i.tax = sp.tax;
        i.net_price = round2(i.price + i.tax);
        cart.items.add(i);
        return i;
    }

    /** The coupon's discount over the items it covers: its store's, or all for store_id 0. */
    public static double discount(Cart cart) {
        Coupon c = cart.coupon;
        if (c == null)
            return 0;
        double base = 0;
        for (CartItem i : cart.items)
            if (c.store_id == 0 || i.id_store == c.store_id)
                base += i.price * i.quantity;
        return round2("percent".equals(c.coupon_type) ? base * c.discount / 100 : Math.min(c.discount, base));
    }

    public void applyCoupon(Cart cart, User u, String code) {
        Coupon c = null;
        for (Coupon x : coupons)
            if (x.coupon_code.equalsIgnoreCase(code.trim()))
                c = x;
        if (c == null)
            throw new Actions.Fail(404, "Coupon not found");
        if (c.expire != null && c.expire.before(new Date()))
            throw new Actions.Fail(400, "This coupon has expired");
        int used = 0, mine = 0;
        for (Order o : orders)
            if (o.id_coupon == c.id_coupon) {
                used++;
                if (o.id_user == u.id)
                    mine++;
            }
        if (c.count > 0 && used >= c.count || c.count_user > 0 && mine >= c.count_user)
            throw new Actions.Fail(400, "This coupon has been used up");
        final int sid = c.store_id;
        if (sid > 0 && cart.items.stream().noneMatch(i -> i.id_store == sid))
            throw new Actions.Fail(400, "This coupon is for another store");
        cart.coupon = c;
    }

    // ---- orders

    public static void recompute(Order o) {
        double sub = 0, tax = 0, n = 0;
        for (OrderItem i : o.items) {
            i.id_order = o.id_order;
            i.net_price = round2(i.price + i.tax);
            i.amount = round2(i.price * i.quantity);
            i.net_amount = round2(i.net_price * i.quantity);
            sub += i.amount;
            tax += i.tax * i.quantity;
            n += i.quantity;
        }
        o.subtotal = round2(sub);
        o.tax = round2(tax);
        o.items_count = n;
        o.total = round2(o.subtotal + o.tax + o.delivery_cost + o.tip - o.coupon_discount);
    }

    /** Moves an active order on by one step per stepMillis since its last change; a missing item holds it. */
    public void advance(Order o) {
        while (stepMillis > 0 && o.last_change != null
                && System.currentTimeMillis() - o.last_change.getTime() >= stepMillis
                && o.items.stream().noneMatch(i -> i.missing)) {
            String from = o.order_status;
            Store s = store(o.id_store);
            if (from.equals("pending")) {
                o.acceptance = "accepted";
                o.order_status = "in progress";
            } else if (from.equals("in progress")) {
                o.order_status = "ready";
                o.items.forEach(i -> i.status = "fulfilled");
            } else if (from.equals("ready") && o.delivery && o.delivery_status == 0) {
                o.delivery_status = 1;
                o.driver = drivers.isEmpty() ? null : drivers.get(0);
                o.delivery_lat = (s.store_lat + o.latitude) / 2;
                o.delivery_lng = (s.store_lng + o.longitude) / 2;
            } else if (from.equals("ready") && o.delivery && o.delivery_status == 1) {
                o.delivery_status = 2;
                o.delivery_lat = o.latitude;
                o.delivery_lng = o.longitude;
            } else if (from.equals("ready")) {
                o.order_status = "picked up";
                o.payment_status = "paid";
            } else
                return;
            o.last_change = new Date(o.last_change.getTime() + stepMillis);
        }
    }

    // ---- slots and delivery

    /** Every 30 minutes inside the day's hours (09:00-21:00 when the store lists none), from now + 30 min, while under max_orders. */
    public List<Slot> slots(Store s, Date date) {
        ZoneId z = ZoneId.systemDefault();
        LocalDate day = date.toInstant().atZone(z).toLocalDate();
        String dow = day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US).toLowerCase(Locale.US);
        List<TimeTable> hours = s.timetable;
        if (hours.isEmpty()) {
            TimeTable t = new TimeTable();
            t.day_id = dow;
            t.open = "09:00";
            t.close = "21:00";
            hours = List.of(t);
        }
        ServeType del = s.serve("delivery");
        long lead = del == null ? 0 : del.serveData.time * 60000L, min = System.currentTimeMillis() + 30 * 60000L;
        List<Slot> out = new ArrayList<>();
        for (TimeTable t : hours) {
            if (!t.day_id.equals(dow))
                continue;
            LocalTime open = LocalTime.parse(t.open), close = LocalTime.parse(t.close);
            ZonedDateTime x = day.atTime(open).atZone(z), end = day.atTime(close).atZone(z);
            if (!close.isAfter(open))
                end = end.plusDays(1);
            for (; !x.plusMinutes(30).isAfter(end); x = x.plusMinutes(30)) {
                if (x.toInstant().toEpochMilli() < min)
                    continue;
                Slot sl = new Slot();
                sl.slot = Date.from(x.toInstant());
                sl.slotDelivery = new Date(sl.slot.getTime() + lead);
                for (Order o : orders)
                    if (o.id_store == s.id_store && !o.order_status.equals("cancelled")
                            && (sl.slot.equals(o.pickup_date) || sl.slotDelivery.equals(o.pickup_date)))
                        sl.ordenes++;
                if (s.max_orders <= 0 || sl.ordenes < s.max_orders)
                    out.add(sl);
            }
        }
        out.sort(Comparator.comparing(sl -> sl.slot));
        return out;
    }

    public Slot nextSlot(Store s) {
        for (int k = 0; k < 8; k++) {
            List<Slot> l = slots(s, new Date(System.currentTimeMillis() + k * 86400000L));
            if (!l.isEmpty())
                return l.get(0);
        }
        return null;
    }

    /** Delivery price = the delivery serve price + fee_mile per mile, within serveData.maxDistance. */
    public DeliveryPrice deliveryPrice(Store s, double lat, double lng) {
        ServeType st = s.serve("delivery");
        if (st == null)
            throw new Actions.Fail(400, "This store does not deliver");
        double mi = miles(s.store_lat, s.store_lng, lat, lng);
        if (st.serveData.maxDistance > 0 && mi > st.serveData.maxDistance)
            throw new Actions.Fail(400, "This address is too far for delivery");
        DeliveryPrice p = new DeliveryPrice();
        p.distance = round2(mi);
        p.price = round2(st.price + s.fee_mile * mi);
        p.time = st.serveData.time + Math.round(mi * 4);
        p.country = s.country;
        return p;
    }
}
