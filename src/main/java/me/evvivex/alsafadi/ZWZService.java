/*
 * Declares the backend calls as a Retrofit interface. Each method builds one HTTP request to a
 * layout of the same index.php endpoint: a GET with @Query parameters, or a form-encoded POST with
 * @Field pairs. Callers create it from a Retrofit instance whose base URL and converter they
 * choose. Typed results such as Cities or ArrayList<Order> are decoded by that converter, while
 * ResponseBody results return the raw body for the caller to read. Nothing is sent until the
 * returned Call is executed or enqueued.
 */
package me.evvivex.alsafadi;

import java.util.ArrayList;

import me.evvivex.alsafadi.models.Addresses;
import me.evvivex.alsafadi.models.Branches;
import me.evvivex.alsafadi.models.Category;
import me.evvivex.alsafadi.models.Cities;
import me.evvivex.alsafadi.models.Notifications;
import me.evvivex.alsafadi.models.Order;
import me.evvivex.alsafadi.models.Regions;
import me.evvivex.alsafadi.models.User;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The shop backend's calls. Every call goes to the backend's index.php with the layout that names it; the
 * base URL (and so the host) is chosen by each caller.
 */
public interface ZWZService {
    String API = "index.php?option=com_helloworld&view=zwz&format=raw&layout=";

    @GET(API + "getcities")
    Call<Cities> getCities(@Query("rid") String rid);

    @GET(API + "getregions")
    Call<Regions> getRegions(@Query("city") String city, @Query("rid") String rid);

    @FormUrlEncoded
    @POST(API + "addaddress")
    Call<ResponseBody> addAddress(@Field("uid") Integer userId, @Field("name") String name, @Field("building") String building,
                                  @Field("city") String city, @Field("apt") String apt, @Field("full") String address,
                                  @Field("makani") String makani, @Field("region") String regionId, @Field("rid") String rid);

    /**
     * Unlike addAddress, editAddress carries no city, region or rid. Its addressId is a primitive
     * int, so an id is always sent.
     */
    @FormUrlEncoded
    @POST(API + "editaddress")
    Call<ResponseBody> editAddress(@Field("id") int addressId, @Field("uid") Integer userId, @Field("name") String name,
                                   @Field("building") String building, @Field("apt") String apt, @Field("full") String address,
                                   @Field("makani") String makani);

    @GET(API + "getlocations")
    Call<Addresses> getLocations(@Query("uid") Integer userId, @Query("rid") String rid);

    @GET(API + "getuser")
    Call<User> getUsers(@Query("uid") Integer userId);

    /**
     * login, forgotPass and newPass return ResponseBody, so the caller reads and interprets the
     * raw answer itself.
     */
    @FormUrlEncoded
    @POST(API + "login")
    Call<ResponseBody> login(@Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST(API + "forgotpass")
    Call<ResponseBody> forgotPass(@Field("email") String email);

    @FormUrlEncoded
    @POST(API + "newpass")
    Call<ResponseBody> newPass(@Field("code") String code, @Field("password") String password);

    @GET(API + "getnotifications")
    Call<Notifications> getNotifications();

    /**
     * checkVoucher takes userId as a String, whereas the other calls pass it as an Integer. Either
     * way it goes out as the uid query value.
     */
    @GET(API + "checkvoucher")
    Call<ResponseBody> checkVoucher(@Query("code") String voucher, @Query("uid") String userId, @Query("lang") String lang);

    @GET(API + "getdefaultdiscount")
    Call<ResponseBody> getDefaultDiscount();

    @GET(API + "getbranches")
    Call<Branches> getBranches(@Query("uid") Integer userId, @Query("rid") String rid);

    @GET(API + "getmenu")
    Call<ArrayList<Category>> getMenu(@Query("rid") String rid);

    @GET(API + "getdelivery")
    Call<ResponseBody> getDelivery(@Query("rid") String rid);

    @GET(API + "getversion")
    Call<ResponseBody> getVersion();

    /**
     * The body must be a JSON array of orders; it is decoded straight into ArrayList<Order> rather
     * than into a wrapper object.
     */
    @GET(API + "getorders")
    Call<ArrayList<Order>> getOrders(@Query("uid") Integer userId);

    /**
     * Primitive parameters such as total, bell, cash and coupon are always sent, as their toString
     * value (a double total of 25 goes out as 25.0). The boxed ones (uid, now, scheduled, address,
     * branch) are left out when null.
     */
    @FormUrlEncoded
    @POST(API + "addorder")
    Call<ResponseBody> addOrder(@Field("token") String token, @Field("uid") Integer userId, @Field("products") String products,
                                @Field("custs") String custs, @Field("method") String method, @Field("now") Integer now,
                                @Field("scheduled") Integer scheduled, @Field("date") String date, @Field("time") String time,
                                @Field("address") Integer addressId, @Field("branch") Integer branchId, @Field("total") double total,
                                @Field("stamp") String stamp, @Field("platform") String platform, @Field("bell") int bell,
                                @Field("cash") int cash, @Field("credit") int credit, @Field("change") int change,
                                @Field("changeval") int changeval, @Field("lng") String lng, @Field("lat") String lat,
                                @Field("bldg") String bldg, @Field("flr") String flr, @Field("apart") String apart,
                                @Field("lang") String lang, @Field("card") int card, @Field("coupon") double couponVal,
                                @Field("rid") String rid, @Field("call") int call, @Field("cutl") int cutl,
                                @Field("oid") String orderId, @Field("voucher") String voucher, @Field("bread") int bread);

    /**
     * Posts the same field names as addOrder, but to the addordertemp layout. Here cutl comes
     * before call in the parameter list, so each caller must follow the order of the signature it
     * uses.
     */
    @FormUrlEncoded
    @POST(API + "addordertemp")
    Call<ResponseBody> addOrderTemp(@Field("token") String token, @Field("uid") Integer userId, @Field("products") String products,
                                    @Field("custs") String custs, @Field("method") String method, @Field("now") Integer now,
                                    @Field("scheduled") Integer scheduled, @Field("date") String date, @Field("time") String time,
                                    @Field("address") Integer addressId, @Field("branch") Integer branchId, @Field("total") double total,
                                    @Field("stamp") String stamp, @Field("platform") String platform, @Field("bell") int bell,
                                    @Field("cash") int cash, @Field("credit") int credit, @Field("change") int change,
                                    @Field("changeval") int changeval, @Field("lng") String lng, @Field("lat") String lat,
                                    @Field("bldg") String bldg, @Field("flr") String flr, @Field("apart") String apart,
                                    @Field("lang") String lang, @Field("card") int card, @Field("coupon") double couponVal,
                                    @Field("rid") String rid, @Field("cutl") int cutl, @Field("call") int call,
                                    @Field("oid") String orderId, @Field("voucher") String voucher, @Field("bread") int bread);

    /**
     * All five values are Strings, so the amount is sent exactly as the caller formats it.
     */
    @GET(API + "getsignature")
    Call<ResponseBody> getSignature(@Query("amount") String amount, @Query("uid") String userId, @Query("oid") String orderId,
                                    @Query("loc") String loc, @Query("domain") String domain);
}
