/*
 * Holds one parsed server response, with a field for each kind of payload it may carry: status or
 * error, user and session, orders, stores, products, catalog lists, addresses, pay methods, slots
 * and more. Fields not set keep Java defaults: null for objects and lists, 0 for count. Order data
 * has two slots, order and orderInfo.
 */
package io.cynodex.app.models;

import java.util.List;

public class ApiResult {
    public String status = null;
    public User user = null;
    public SessionInfo session = null;
    public String error = null;
    public Order orderInfo = null;
    public Order order = null;
    public ShopCart shopcart = null;
    public Store store = null;
    public List<Store> stores = null;
    public List<Product> products = null;
    public Product product = null;
    public int count;
    public List<Category> categories= null;
    public List<String> brands= null;
    public List<TagProd> tags= null;
    public List<Address> addresses= null;
    public Address address= null;
    public List<PayMethod> pay_methods;
    public PayMethod pay_method;
    public String token;
    public List<Order> orders;
    public List<OrderEvent> orderEvents;
    public DeliveryPrice deliveryPrice;
    public List<Slot> slots;
    public List<PopSearch> popSearches;
    public List<Image> images = null;
    public List<SubsProducts> subs_products = null;
    public List<Product> alternatives= null;
    public List<Addon> addons= null;
    public Category category= null;
    public Slot slot= null;
}
