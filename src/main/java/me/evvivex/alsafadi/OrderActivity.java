/*
 * Runs the checkout screen: it shows the cart, computes totals with free-item category offers,
 * coupons and the delivery fee, and collects the fulfilment mode, timing, payment option and order
 * extras before sending the order with Retrofit. Cash and card-on-delivery orders go straight to
 * uploadOrder. Online card orders go first through uploadOrderTemp, which registers a temporary
 * order under a random ORDER_ID and fetches a signature. payCard or paySavedCard then drive the
 * payment page in a WebView, and MyJavaScriptInterface reads the returned page and calls
 * uploadOrder on success. Most order state lives in static fields that the listeners set,
 * uploadOrder reads, and the success and error paths reset.
 */
package me.evvivex.alsafadi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.braintreepayments.cardform.OnCardFormSubmitListener;
import com.braintreepayments.cardform.utils.CardType;
import com.braintreepayments.cardform.view.CardEditText;
import com.braintreepayments.cardform.view.CardForm;
import com.braintreepayments.cardform.view.SupportedCardTypesView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.evvivex.alsafadi.adapters.CartAdapter;
import me.evvivex.alsafadi.models.Address;
import me.evvivex.alsafadi.models.Addresses;
import me.evvivex.alsafadi.models.Branch;
import me.evvivex.alsafadi.models.Branches;
import me.evvivex.alsafadi.models.Category;
import me.evvivex.alsafadi.models.Customization;
import me.evvivex.alsafadi.models.Product;
import me.evvivex.alsafadi.models.User;
import me.evvivex.alsafadi.utility.RSAUtility;
import me.evvivex.alsafadi.utility.ServiceHandler;
import me.evvivex.alsafadi.utility.ServiceUtility;

import okhttp3.ResponseBody;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OrderActivity extends AppCompatActivity implements OnCardFormSubmitListener, CardEditText.OnCardTypeChangedListener {

    /**
     * Sent as the access_code field in RenderView's key request; the form built in payCard carries
     * its own access_code value instead.
     */
    public static final String ACCESS_CODE = "YOUR_ACCESS_CODE";
    /**
     * Parameter key for the amount: collectRequestMap stores total in minor units under it, while
     * RenderView posts the raw double.
     */
    public static final String AMOUNT = "amount";
    public static final String CANCEL_URL = "http://payments.example/apps/beta/checkout/newfinish.php";
    /**
     * Request-map key under which collectRequestMap stores the PURCHASE command.
     */
    public static final String COMMAND = "command";
    /**
     * Currency code used in the request map, in the analytics hits and in Currency.getInstance
     * inside uploadOrder; Currency.getInstance throws IllegalArgumentException for a code it does
     * not know, so this must stay a valid ISO 4217 code.
     */
    public static final String CURRENCY = "AED";
    public static final String ENC_VAL = "enc_val";
    public static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    /**
     * Empty until uploadOrderTemp stores a fresh four-character id. That one id then ties together
     * the temporary order, the signature request, the form's merchant_reference, the saved-card
     * URL, cancelOperation and the final addOrder call. A successful uploadOrder sets it back to
     * "".
     */
    public static String ORDER_ID = "";
    public static final String REDIRECT_URL = "http://payments.example/apps/beta/checkout/newfinish.php";
    /**
     * Endpoint that RenderView posts access_code and order_id to when it fetches the encryption
     * key.
     */
    public static final String RSA_KEY_URL = "http://payments.example/apps/beta/checkout/getrsa.php";
    /**
     * Filled by the getAddress callback with the user's saved addresses and null until the first
     * successful reply; updateAddress walks it to find the row whose id equals addressId.
     */
    public static ArrayList<Address> addressArrayList;
    /**
     * 1 only after the online card option is chosen; checkout then goes through uploadOrderTemp
     * and the payment page instead of calling uploadOrder directly. It is sent with the order and
     * reset to 0 after a successful order or a payment error.
     */
    static int card;
    /**
     * Sent as the change amount with the order; this class only resets it to 0 after an order
     * completes or a payment fails.
     */
    static int changeval;
    /**
     * Application context captured in onCreate, so a holder of con does not keep this activity
     * instance alive.
     */
    public static Context con;
    /**
     * Kind of discount held in MainActivity.couponVal: "" applies none, "value" subtracts a fixed
     * amount, "percent" subtracts that percentage, and "delivery" waives the delivery fee.
     * updateTotal branches on it, and onCreate clears it on every entry.
     */
    public static String couponType = "";
    /**
     * Static so that static helpers and callbacks can write them; subtotalTV shows the
     * pre-discount sum and discountTV the coupon plus free-item amount.
     */
    public static TextView subtotalTV, discountTV;
    static TextView lblAddressFull, lblAddressPhone, lblAddressTitle;
    public static TextView lblNew, lblUse;
    public static ListView listView;
    /**
     * Set to 1 by a "2for1" voucher reply; updateTotal then runs a second free-item pass over the
     * categories flagged by getOffercoupon. It is cleared in onCreate and at the start of each
     * voucher reply.
     */
    public static int offer_flag;
    public static IconTextView radioNew, radioUse;
    public static LinearLayout saveView;
    public static ScrollView scroll;
    /**
     * Token parsed from the getSdkToken reply; it stays "" when the reply is not JSON or lacks
     * sdk_token, and collectRequestMap receives it as its parameter.
     */
    public static String sdkToken = "";
    /**
     * Unit price plus priced customizations, times quantity, summed over the whole cart before
     * free items, coupons and delivery; updateTotal rebuilds it from zero on each call.
     */
    public static double subtotal;
    public static TextView totalTV;
    /**
     * Order extras sent as 0/1 flags: bell, bread, call, cash, change, card on delivery and
     * cutlery. thecash starts at 1 because the cash option is the one preselected in onCreate.
     */
    static int thebell,
            thebread,
            thecall,
            thecash = 1,
            thechange,
            thecredit,
            thecutl;
    /**
     * Payable amount recomputed by updateTotal: the cart sum minus free items and coupon, plus the
     * delivery charge when it applies. Payment code converts it to minor units with (int)(total *
     * 100), so 45.5 becomes 4550.
     */
    public static double total;
    public static TextView txtcard;
    public static LinearLayout useView;
    public static String voucherCode;
    /**
     * Mutually exclusive timing flags: now=1/scheduled=0 for an immediate order and the reverse
     * while a scheduled time is being picked; every cancel path and an invalid same-day time
     * restore 1/0.
     */
    static Integer now = 1,
            scheduled = 0;
    /**
     * Time of a scheduled order as "H:M:00" without zero padding, sent with the order together
     * with date.
     */
    static String time = "";
    /**
     * Date and time shown in lblDate, built in two steps: the date picker writes the date and the
     * time picker appends the time.
     */
    static String timeDate = "";
    static String date = "";
    /**
     * Fulfilment mode, one of "delivery", "takeaway" or "gps". The order senders include GPS
     * coordinates only for "gps" and then rewrite it to "delivery"; updateTotal adds the delivery
     * charge for "delivery" and "gps" only.
     */
    static String method = "";
    static String branchName = "";
    static String addressName = "";
    /**
     * Saved address chosen for delivery: null before getAddress answers, 0 when none is selected.
     * Checkout accepts a delivery with addressId and addressRid both 0 only when GPS coordinates
     * exist.
     */
    public static Integer addressId = null;
    static Integer addressRid = 0;
    /**
     * Branch chosen for takeaway; 0 is the placeholder row or the reset value, and checkout
     * rejects takeaway while it is 0.
     */
    static Integer branchId = null;
    /**
     * Signature returned by getSignature inside uploadOrderTemp and embedded in the payment form;
     * the card layouts only become visible from that same reply, so payCard runs after it has
     * arrived.
     */
    static String mysig = "";
    /**
     * Card types listed by mSupportedCardTypesView when the card form reports an empty number.
     */
    private static final CardType[] SUPPORTED_CARD_TYPES = {CardType.VISA, CardType.MASTERCARD,
            CardType.DISCOVER, CardType.AMEX, CardType.DINERS_CLUB, CardType.JCB, CardType.MAESTRO,
            CardType.UNIONPAY};
    Drawable bellOn, bellOff;
    Spinner branchesSpinner;
    LinearLayout branchesView;
    TextView btnChangeAddress;
    ImageView btnClosePay, btnSavedClosePay;
    LinearLayout btnDelivery, btnTakeaway;
    LinearLayout btnImmediate, btnScheduled;
    TextView btnPayCard, btnSavedPayCard;
    public TextView cartSize;
    Drawable cashOn, cashOff;
    Drawable changeOn, changeOff;
    private GoogleApiClient client;
    Drawable creditOn, creditOff;
    Drawable creditcOn, creditcOff;
    TextView deliveryFeeTV;
    Drawable deliveryOn, deliveryOff;
    LinearLayout deliveryView;
    String encVal;
    String html;
    Drawable immediate_on, immediate_off;
    TextView lblDate, lblScheduled, lblImmediate, lblVat;
    TextView lblDelivery, lblTakeaway;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    public CardForm mCardForm;
    /**
     * Date captured when the scheduled option is clicked, used by the time picker to tell whether
     * the chosen day is today; hour and minute preset the time picker.
     */
    int mYear, mMonth, mDay, mHour, mMinute;
    private SupportedCardTypesView mSupportedCardTypesView;
    private Tracker mTracker;
    Intent mainIntent;
    ProgressDialog progress;
    IconTextView radioDelivery, radioTakeaway;
    IconTextView radioScheduled, radioImmediate;
    private Boolean saveLogin;
    Drawable saveOn, saveOff;
    RelativeLayout savedLayout;
    Drawable scheduled_on, scheduled_off;
    /**
     * Retrofit service. getAddress, onCreate and uploadOrderTemp each reassign it with the same
     * base URL, so every later call uses whichever instance was built last.
     */
    ZWZService service;
    Drawable takeAwayOn, takeAwayOff;
    Switch toggleSave;
    EditText txtCardNumber, txtCardName, txtExpiry, txtCVV;
    TextView txtPrice, txtSavedPrice;
    EditText txtSavedCVV;
    Drawable useOn, useOff;
    User user;
    public EditText voucherET;
    RelativeLayout webLayout;
    public WebView webView;
    /**
     * Pipe-separated product lines built for each order request and cleared after the reply.
     */
    public String productString = "";
    /**
     * Money amount of the current coupon as applied by updateTotal, shown in discountTV together
     * with the free-item savings.
     */
    double discountVal = 0.0;
    /**
     * Length of the card-number text after the last watcher pass; comparing it with the new length
     * tells typing from deleting.
     */
    int prevCount = 0;
    /**
     * Same as prevCount, for the expiry field.
     */
    int prevCountDate = 0;
    /**
     * Set to 1 once processHTML starts uploadOrder, so a second success page cannot submit the
     * order twice in this activity instance.
     */
    int flag = 0;
    /**
     * Branches from the last getBranches reply, with a placeholder of id 0 inserted at index 0
     * whenever the list is not empty.
     */
    ArrayList<Branch> branchesArrayList = new ArrayList<>();
    /**
     * Display names parallel to branchesArrayList in the current language; the spinner shows them
     * and onItemSelected matches the picked name back to a branch.
     */
    ArrayList<String> names = new ArrayList<>();
    /**
     * Index, as text, of the last pattern in listOfPattern that matched the card number.
     */
    String cardtype = "";
    /**
     * Icons by pattern index: entry g is shown when listOfPattern().get(g) matches, so both lists
     * must keep the same order and length, four entries each.
     */
    Integer[] imageArray = {R.drawable.visa, R.drawable.master, R.drawable.disnet, R.drawable.ae};

    /**
     * Builds the whole screen in one pass. It binds and colours views and starts the address and
     * branch requests. It then installs the listeners for card input, voucher, timing, payment,
     * extras and fulfilment, starts the token, VAT, user and default-discount requests, and
     * computes the first total. Most state lives in static fields, so values left from an earlier
     * visit are cleared here before use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // Application context rather than the activity, so whatever holds con does not pin this
        // screen.
        con = getApplicationContext();
        // Matches the delivery radio preselected below; updateTotal adds the delivery charge only
        // while method is delivery or gps.
        method = "delivery";

        lblVat = findViewById(R.id.lblVat);


        txtPrice = findViewById(R.id.txtPayPrice);
        // Colours arrive as strings from MainActivity; Color.parseColor throws
        // IllegalArgumentException if one is not a valid colour string.
        txtPrice.setTextColor(Color.parseColor(MainActivity.mainColor));

        txtCardNumber = findViewById(R.id.txtCardNumber);
        txtCardNumber.setTextColor(Color.parseColor(MainActivity.blackColor));
        txtCardName = findViewById(R.id.txtCardName);
        txtCardName.setTextColor(Color.parseColor(MainActivity.blackColor));
        txtExpiry = findViewById(R.id.txtExpiry);
        txtExpiry.setTextColor(Color.parseColor(MainActivity.blackColor));
        txtCVV = findViewById(R.id.txtCVV);
        txtCVV.setTextColor(Color.parseColor(MainActivity.blackColor));
        btnPayCard = findViewById(R.id.btnPayCard);
        btnClosePay = findViewById(R.id.btnClosePay);
        toggleSave = findViewById(R.id.toggleSave);
        toggleSave.setHighlightColor(Color.parseColor(MainActivity.mainColor));
        btnPayCard.setTextColor(Color.parseColor(MainActivity.buttonsTextColor));
        btnPayCard.setBackgroundColor(Color.parseColor(MainActivity.buttonsBgColor));
        
        savedLayout = findViewById(R.id.savedLayout);
        savedLayout.setBackgroundColor(Color.parseColor(MainActivity.mainColor));
        txtSavedPrice = findViewById(R.id.txtSavedPayPrice);
        txtSavedPrice.setTextColor(Color.parseColor(MainActivity.mainColor));

        txtSavedCVV = findViewById(R.id.txtSavedCVV);
        txtSavedCVV.setTextColor(Color.parseColor(MainActivity.blackColor));

        btnSavedPayCard = findViewById(R.id.btnSavedPayCard);
        btnSavedClosePay = findViewById(R.id.btnSavedClosePay);
        btnSavedPayCard.setTextColor(Color.parseColor(MainActivity.buttonsTextColor));
        btnSavedPayCard.setBackgroundColor(Color.parseColor(MainActivity.buttonsBgColor));


        RelativeLayout headerLayout = findViewById(R.id.header);
        headerLayout.setBackgroundColor(Color.parseColor(MainActivity.mainColor));

        TextView headerTitle = findViewById(R.id.lblheadertitle);
        headerTitle.setTextColor(Color.parseColor(MainActivity.headerTitleColor));

        // Card-number watcher: onTextChanged picks the brand icon from the first two characters,
        // and afterTextChanged inserts or removes the group spaces and moves focus once the number
        // is complete.
        txtCardNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String cardText = s.toString();

                // The patterns in listOfPattern match exactly two characters, so only the prefix
                // is tested; a number starting "41" matches the first pattern and shows
                // imageArray[0].
                if (cardText.length() >= 2) {
                    String cardUpChar = cardText.substring(0, 2);

                    // There is no break, so each matching pattern overwrites the icon and cardtype
                    // and the last match wins; the four patterns have different prefixes, so at
                    // most one matches.
                    for (int g = 0; g < listOfPattern().size(); g++) {
                        if (cardUpChar.matches(listOfPattern().get(g))) {
                            txtCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageArray[g], 0);
                            cardtype = String.valueOf(g);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String initial = s.toString();

                // Typing the fourth digit gives prevCount 3 and count 4, so a space is appended,
                // giving "1234 ". Deleting that space gives prevCount 5 and count 4, so the last
                // digit is stripped too, leaving "123". appendOrStrip calls setText, which runs
                // this watcher again before prevCount is updated. That inner pass sees either a
                // non-delimiter length or a growing length, and changes nothing.
                int count = initial.length();
                if (shouldIncrementOrDecrement(count, true)) {
                    appendOrStrip(initial, true);
                } else if (shouldIncrementOrDecrement(count, false)) {
                    appendOrStrip(initial, false);
                }

                // Read from the field rather than from s, because the re-entrant setText may have
                // replaced the text.
                prevCount = txtCardNumber.getText().toString().length();

                // Nineteen characters is sixteen digits plus three spaces, so the cursor moves on
                // to the name field.
                if (txtCardNumber.getText().toString().length() == 19) {
                    txtCardName.requestFocus();
                }


                // Matches the whole text, so with these two-character patterns it only takes
                // effect while the field holds exactly two characters; an empty field clears the
                // icon.
                if (!txtCardNumber.getText().toString().equalsIgnoreCase("")) {
                    for (int g = 0; g < listOfPattern().size(); g++) {
                        if (txtCardNumber.getText().toString().matches(listOfPattern().get(g))) {
                            txtCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageArray[g], 0);
                            cardtype = String.valueOf(g);
                        }
                    }
                } else {
                    txtCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.empty, 0);
                }
            }
        });
        // Expiry watcher: it inserts "/" after the two-digit month and, on delete, removes it
        // together with the month's last digit, the same way the number watcher handles spaces.
        // Typing "12" gives "12/", and five characters ("MM/YY") move focus to the CVV field.
        txtExpiry.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String initial = s.toString();

                int count = initial.length();

                if (shouldIncrementOrDecrementDate(count, true)) {
                    appendOrStripDate(initial, true);
                } else if (shouldIncrementOrDecrementDate(count, false)) {
                    appendOrStripDate(initial, false);
                }

                // Updated after any re-entrant setText from appendOrStripDate.
                prevCountDate = txtExpiry.getText().toString().length();

                if (txtExpiry.getText().toString().length() == 5) {
                    txtCVV.requestFocus();
                }
            }
        });

        btnChangeAddress = findViewById(R.id.btnChangeAddress);
        btnChangeAddress.setTextColor(Color.parseColor(MainActivity.blackColor));

        final LinearLayout cash_btn = findViewById(R.id.cash_btn);
        final LinearLayout credit_btn = findViewById(R.id.credit_btn);
        final LinearLayout creditc_btn = findViewById(R.id.creditc_btn);
        final IconTextView radioCash = findViewById(R.id.radioCash);
        final IconTextView radioCredit = findViewById(R.id.radioCredit);
        final IconTextView radioCreditDelivery = findViewById(R.id.radioCreditDelivery);
        final TextView lblCash = findViewById(R.id.lblCash);
        final TextView lblCredit = findViewById(R.id.lblCredit);
        final TextView lblCreditDelivery = findViewById(R.id.lblCreditDelivery);
        final ImageView save_btn = findViewById(R.id.save_btn);
        saveView = findViewById(R.id.saveView);
        useView = findViewById(R.id.useView);
        final LinearLayout use_btn = findViewById(R.id.use_btn);
        final LinearLayout delete_btn = findViewById(R.id.delete_btn);
        final LinearLayout new_btn = findViewById(R.id.new_btn);
        txtcard = findViewById(R.id.txtcard);
        subtotalTV = findViewById(R.id.delivery_tv);
        discountTV = findViewById(R.id.delivery_to_tv);
        final LinearLayout bell_btn = findViewById(R.id.bell_btn);
        final LinearLayout change_btn = findViewById(R.id.change_btn);
        final LinearLayout cutl_btn = findViewById(R.id.cutl_btn);
        final LinearLayout call_btn = findViewById(R.id.call_btn);
        final LinearLayout bread_btn = findViewById(R.id.bread_btn);
        final IconTextView radioChange = findViewById(R.id.radioChange);
        final IconTextView radioCutl = findViewById(R.id.radioCutl);
        final IconTextView radioCall = findViewById(R.id.radioCall);
        final IconTextView radioBell = findViewById(R.id.radioBell);
        final IconTextView radioBread = findViewById(R.id.radioBread);
        final TextView lblBell = findViewById(R.id.lblBell);
        final TextView lblChange = findViewById(R.id.lblChange);
        final TextView lblCutl = findViewById(R.id.lblCutl);
        final TextView lblCall = findViewById(R.id.lblCall);
        final TextView lblBread = findViewById(R.id.lblBread);
        radioUse = findViewById(R.id.radioUse);
        radioNew = findViewById(R.id.radioNew);
        lblUse = findViewById(R.id.lblUse);
        lblNew = findViewById(R.id.lblNew);

        lblAddressFull = findViewById(R.id.lblAddressFull);
        lblAddressTitle = findViewById(R.id.lblAddressTitle);
        lblAddressPhone = findViewById(R.id.lblAddressPhone);

        // getAddress must run before getBranches: getBranches calls through the service field, and
        // at this point only getAddress has created it. Both replies arrive later on the main
        // thread, after onCreate has bound every view they touch.
        getAddress();
        getBranches();

        btnDelivery = findViewById(R.id.btnDelivery);
        btnTakeaway = findViewById(R.id.btnTakeaway);
        radioDelivery = findViewById(R.id.radioDelivery);
        radioTakeaway = findViewById(R.id.radioTakeaway);
        lblDelivery = findViewById(R.id.lblDelivery);
        lblTakeaway = findViewById(R.id.lblTakeaway);
        deliveryView = findViewById(R.id.deliveryView);
        branchesView = findViewById(R.id.branchesView);
        branchesSpinner = findViewById(R.id.branches_locations2);
        voucherET = findViewById(R.id.voucher_et);
        final IconTextView codeBtn = findViewById(R.id.code_btn);
        codeBtn.setTextColor(Color.parseColor(MainActivity.mainColor));

        lblDate = findViewById(R.id.lblDate);

        lblAddressTitle.setTextColor(Color.parseColor(MainActivity.orderAddressColor));
        lblAddressFull.setTextColor(Color.parseColor(MainActivity.orderAddressFullColor));
        lblAddressPhone.setTextColor(Color.parseColor(MainActivity.orderAddressFullColor));

        voucherET.setTextColor(Color.parseColor(MainActivity.blackColor));

        lblDate.setTextColor(Color.parseColor(MainActivity.orderDateColor));
        lblVat.setTextColor(Color.parseColor(MainActivity.orderVatColor));

        // These are static and keep their values from an earlier visit, so the coupon state is
        // cleared before the first updateTotal.
        MainActivity.couponVal = 0.0;
        discountVal = 0.0;
        couponType = "";
        offer_flag = 0;

        // Voucher check: it clears discountVal and recomputes, then sends the code with the user
        // id and language and interprets the plain-text reply. MainActivity.couponVal is not
        // cleared here, so a new numeric coupon must be at least the value already applied,
        // including the default discount.
        codeBtn
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        discountVal = 0.0;
                        updateTotal();

                        // toggleKeyboard flips the keyboard, so it hides when it was showing
                        // during input.
                        toggleKeyboard(OrderActivity.this);
                        final String voucher = voucherET.getText().toString().trim();
                        Retrofit retrofit = new Retrofit.Builder()
                                .baseUrl("https://api.shop.example/store/")
                                .addConverterFactory(GsonConverterFactory.create())
                                .build();
                        ZWZService service = retrofit.create(ZWZService.class);
                        Call<ResponseBody> call = service.checkVoucher(voucher, MainActivity.userId.toString(), MainActivity.mylang);
                        call.enqueue(new Callback<ResponseBody>() {

                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // A reply without a body, such as a non-2xx status, goes to
                                // onFailure, which only logs.
                                if (response.body() == null) {
                                    onFailure(call, new HttpException(response));
                                    return;
                                }

                                try {
                                    String data = response.body().string();
                                    // Reply forms handled below: exactly "used"; anything
                                    // containing "2for1" with a comma; anything containing "used";
                                    // anything containing "delivery" with a comma; otherwise
                                    // "value,message,type" or a bare integer. An empty reply shows
                                    // the invalid-code message.
                                    if (!data.equals("") && !data.isEmpty()) {

                                        String couponMsg = "";
                                        int couponVal = 0;
                                        offer_flag = 0;
                                        // Not part of the else chain below, so a reply of exactly
                                        // "used" also reaches the contains("used") check, which
                                        // shows poplang[17].
                                        if (data.trim().equals("used")) {

                                            if (data.contains(",")) {
                                                couponMsg = data.split(",")[1];
                                            }

                                            Toast
                                                    .makeText(
                                                            getApplicationContext(),
                                                            couponMsg,
                                                            Toast.LENGTH_LONG).show();

                                        }

                                        // "2for1,message" turns on offer_flag, so updateTotal also
                                        // frees the cheaper half of the units in offer-coupon
                                        // categories; the voucher code is kept for the order.
                                        if (data.trim().contains("2for1") && data.contains(",")) {
                                            couponMsg = data.split(",")[1];
                                            voucherCode = voucherET.getText().toString().trim();
                                            offer_flag = 1;
                                            updateTotal();
                                            Toast
                                                    .makeText(
                                                            getApplicationContext(),
                                                            couponMsg,
                                                            Toast.LENGTH_LONG).show();
                                        } else {

                                            if (data.trim().contains("used")) {
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        MainActivity.poplang[17],
                                                        Toast.LENGTH_LONG).show();
                                            } else {

                                                // "delivery,message" sets couponType to delivery,
                                                // which makes updateTotal show a zero fee and skip
                                                // the delivery charge; couponVal keeps its current
                                                // value.
                                                if (data.trim().contains("delivery")) {
                                                    if (data.contains(",")) {

                                                        couponMsg = data.split(",")[1];

                                                        voucherCode = voucherET.getText().toString().trim();
                                                        couponType = "delivery";
                                                        updateTotal();
                                                        Toast
                                                                .makeText(
                                                                        getApplicationContext(),
                                                                        couponMsg,
                                                                        Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    // response format: value,message,type
                                                    if (data.contains(",") && data.length() > 2) {

                                                        String couponValStr = data.split(",")[0];
                                                        couponVal = Integer.parseInt(couponValStr);
                                                        couponMsg = data.split(",")[1];
                                                        couponType = data.split(",")[2];
                                                    } else {
                                                        // A bare integer sets only couponVal; couponMsg
                                                        // stays "" and couponType keeps its previous value,
                                                        // which decides how updateTotal applies it.
                                                        try {
                                                            couponVal = Integer
                                                                    .parseInt(data);
                                                        } catch (Exception e) {
                                                            Toast
                                                                    .makeText(
                                                                            getApplicationContext(),
                                                                            MainActivity.poplang[39],
                                                                            Toast.LENGTH_LONG)
                                                                    .show();
                                                            return;
                                                        }
                                                    }
                                                    // Zero with no message counts as an invalid code; a
                                                    // non-zero value or any message is accepted below.
                                                    if (couponVal == 0 && couponMsg.equals("")) {
                                                        Toast
                                                                .makeText(
                                                                        getApplicationContext(),
                                                                        MainActivity.poplang[39],
                                                                        Toast.LENGTH_LONG)
                                                                .show();
                                                    } else {
                                                        Log.e("COUPON_DIFF", couponVal + "     " + MainActivity.couponVal);
                                                        // A coupon replaces the current one only when it is
                                                        // at least as large. With a default discount of 10
                                                        // already applied, a coupon of 5 is refused with the
                                                        // promotion message, while 10 or 15 is accepted.
                                                        if (couponVal >= MainActivity.couponVal) {
                                                            MainActivity.couponVal = couponVal;
                                                            updateTotal();
                                                            voucherCode = voucherET.getText().toString().trim();
                                                            Toast
                                                                    .makeText(
                                                                            getApplicationContext(),
                                                                            couponMsg,
                                                                            Toast.LENGTH_LONG).show();
                                                        } else {
                                                            // The refusal text is chosen by MainActivity.mylang:
                                                            // Arabic for "ar", English otherwise.
                                                            if(MainActivity.mylang.equals("ar")){
                                                                Toast
                                                                        .makeText(
                                                                                getApplicationContext(),
                                                                                "لا يمكنك استخدام الرمز الآن، عرض آخر ساري على طلبك",
                                                                                Toast.LENGTH_LONG).show();
                                                            }
                                                            else{
                                                                Toast
                                                                        .makeText(
                                                                                getApplicationContext(),
                                                                                "Another promotion is currently running; You can not use your coupon code at this time.",
                                                                                Toast.LENGTH_LONG).show();
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }


                                    } else {
                                        Toast
                                                .makeText(
                                                        getApplicationContext(),
                                                        MainActivity.poplang[39],
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }


                                } catch (IOException e) {
                                    e.printStackTrace();
                                }


                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {


                                Log.e("LOGIN", t.toString());

                            }
                        });


                    }
                });

        btnImmediate = findViewById(R.id.btnImmediate);
        btnScheduled = findViewById(R.id.btnScheduled);
        radioImmediate = findViewById(R.id.radioImmediate);
        radioScheduled = findViewById(R.id.radioScheduled);
        lblImmediate = findViewById(R.id.lblImmediate);
        lblScheduled = findViewById(R.id.lblScheduled);
        // The two glyph values are swapped between the selected and unselected radio; immediate
        // starts selected, matching now=1.
        radioImmediate.setText("\uf058");
        radioScheduled.setText("\uf111");
        radioImmediate.setTextColor(Color.parseColor(MainActivity.radioOnColor));
        lblImmediate.setTextColor(Color.parseColor(MainActivity.blackColor));

        radioScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
        lblScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
        discountTV.setText("0 AED");

        // The English drawable set is used for "en"; any other language value gets the Arabic set.
        if (MainActivity.mylang.equals("en")) {
            immediate_off = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.immediate_off, null);
            immediate_on = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.immediate_on, null);
            scheduled_off = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.scheduled_off, null);
            scheduled_on = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.scheduled_on, null);

            cashOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_cash_on_en, null);
            cashOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_cash_off_en, null);
            creditOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_credit_on_en, null);
            creditOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_credit_off_en, null);
            creditcOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_creditc_on_en, null);
            creditcOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_creditc_off_en, null);
            bellOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_bell_on, null);
            bellOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_bell_off, null);
            changeOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_change_on_en, null);
            changeOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_change_off_en, null);
            saveOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.savecardon, null);
            saveOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.savecardoff, null);
            useOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.usecardon, null);
            useOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.usecardoff, null);
            deliveryOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.delivery_on, null);
            deliveryOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.delivery_off, null);
            takeAwayOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.takeaway_on, null);
            takeAwayOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.takeaway_off, null);
        } else {
            immediate_off = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.immediate_off_ar, null);
            immediate_on = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.immediate_on_ar, null);
            scheduled_off = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.scheduled_off_ar, null);
            scheduled_on = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.scheduled_on_ar, null);

            cashOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_cash_on_ar, null);
            cashOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_cash_off_ar, null);
            creditOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_credit_on_ar, null);
            creditOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_credit_off_ar, null);
            creditcOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_creditc_on_ar, null);
            creditcOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_creditc_off_ar, null);
            bellOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_bell_on_ar, null);
            bellOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_bell_off_ar, null);
            changeOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_change_on_ar, null);
            changeOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.btn_change_off_ar, null);
            saveOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.savecardonar, null);
            saveOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.savecardoffar, null);
            useOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.usecardonar, null);
            useOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.usecardoffar, null);
            deliveryOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.delivery_on_ar, null);
            deliveryOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.delivery_off_ar, null);
            takeAwayOn = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.takeaway_on_ar, null);
            takeAwayOff = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.takeaway_off_ar, null);
        }


        // Scheduled flow: it marks the order scheduled, shows a date picker limited to today
        // onward, then a time picker. Every way out without a valid time restores the immediate
        // state: the cancel buttons, back or an outside tap, or a same-day time under an hour
        // away.
        btnScheduled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                now = 0;
                scheduled = 1;
                // Calendar captured at click time; the same-day check compares against this
                // moment, not the moment the picker is confirmed.
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                radioScheduled.setText("\uf058");
                radioImmediate.setText("\uf111");
                radioScheduled.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                lblScheduled.setTextColor(Color.parseColor(MainActivity.blackColor));

                radioImmediate.setTextColor(Color.parseColor(MainActivity.greyColor));
                lblImmediate.setTextColor(Color.parseColor(MainActivity.greyColor));
                final DatePickerDialog dpd = new DatePickerDialog(OrderActivity.this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

                        // Calendar months are zero-based, hence the +1; values are not
                        // zero-padded, so month 3 and day 5 appear as "3" and "5".
                        timeDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

                        date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        mHour = c.get(Calendar.HOUR_OF_DAY);
                        mMinute = c.get(Calendar.MINUTE);
                        TimePickerDialog mTimePicker = new TimePickerDialog(OrderActivity.this, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, final int hourOfDay, final int minute) {

                                // Same-day orders must be at least 60 minutes ahead. At 14:30,
                                // picking 15:20 gives (15-14)*60 + 20 - 30 = 50 and is refused;
                                // 15:30 gives exactly 60 and is accepted. Any time on a later day
                                // is accepted.
                                if (year == mYear && monthOfYear == mMonth && dayOfMonth == mDay) {
                                    if ((hourOfDay - c.get(Calendar.HOUR_OF_DAY)) * 60 + minute - c.get(Calendar.MINUTE) >= 60) {
                                        timeDate += " " + hourOfDay + ":" + minute + ":" + "00";
                                        time = hourOfDay + ":" + minute + ":00";
                                        lblDate.setText(timeDate);
                                    } else {
                                        lblDate.setText("");
                                        Toast.makeText(OrderActivity.this, MainActivity.poplang[16], Toast.LENGTH_SHORT).show();
                                        now = 1;
                                        scheduled = 0;
                                        lblDate.setText("");
                                        radioImmediate.setText("\uf058");
                                        radioScheduled.setText("\uf111");
                                        radioImmediate.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                                        lblImmediate.setTextColor(Color.parseColor(MainActivity.blackColor));

                                        radioScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
                                        lblScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));


                                    }
                                } else {
                                    timeDate += " " + hourOfDay + ":" + minute + ":" + "00";
                                    time = hourOfDay + ":" + minute + ":00";
                                    lblDate.setText(timeDate);
                                }
                            }
                        }, mHour, mMinute, false);

                        mTimePicker.setTitle("Select Time");

                        // Replacing the negative button lets cancel reset the timing state and
                        // show poplang[16].
                        mTimePicker.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialogcancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            lblDate.setText("");
                                            Toast.makeText(OrderActivity.this, MainActivity.poplang[16], Toast.LENGTH_SHORT).show();
                                            now = 1;
                                            scheduled = 0;
                                            lblDate.setText("");
                                            radioImmediate.setText("\uf058");
                                            radioScheduled.setText("\uf111");
                                            radioImmediate.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                                            lblImmediate.setTextColor(Color.parseColor(MainActivity.blackColor));

                                            radioScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
                                            lblScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));

                                        }
                                    }
                                }

                        );
                        // Dismissal by back or an outside tap resets the same state without the
                        // toast.
                        mTimePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                lblDate.setText("");
                                now = 1;
                                scheduled = 0;
                                lblDate.setText("");
                                radioImmediate.setText("\uf058");
                                radioScheduled.setText("\uf111");
                                radioImmediate.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                                lblImmediate.setTextColor(Color.parseColor(MainActivity.blackColor));

                                radioScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
                                lblScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
                            }
                        });
                        mTimePicker.show();


                    }
                }, mYear, mMonth, mDay);
                // The earliest selectable moment is just before now, so past days are disabled
                // while today stays selectable.
                dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dpd.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialogcancel), (new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {

                                    lblDate.setText("");
                                    Toast.makeText(OrderActivity.this, MainActivity.poplang[16], Toast.LENGTH_SHORT).show();
                                    now = 1;
                                    scheduled = 0;
                                    lblDate.setText("");
                                    radioImmediate.setText("\uf058");
                                    radioScheduled.setText("\uf111");
                                    radioImmediate.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                                    lblImmediate.setTextColor(Color.parseColor(MainActivity.blackColor));

                                    radioScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
                                    lblScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));


                                }
                            }
                        })
                );

                // Same reset as the cancel button, for back or an outside tap on the date picker.
                dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        lblDate.setText("");
                        now = 1;
                        scheduled = 0;
                        lblDate.setText("");
                        radioImmediate.setText("\uf058");
                        radioScheduled.setText("\uf111");
                        radioImmediate.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                        lblImmediate.setTextColor(Color.parseColor(MainActivity.blackColor));

                        radioScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
                        lblScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
                    }
                });
                dpd.show();

            }
        });


        // Immediate order: the label is cleared and the flags flipped; date and time keep their
        // last values.
        btnImmediate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                now = 1;
                scheduled = 0;
                lblDate.setText("");
                radioImmediate.setText("\uf058");
                radioScheduled.setText("\uf111");
                radioImmediate.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                lblImmediate.setTextColor(Color.parseColor(MainActivity.blackColor));

                radioScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
                lblScheduled.setTextColor(Color.parseColor(MainActivity.greyColor));
            }
        });

        // The initial payment state matches thecash=1: cash highlighted and both card options
        // greyed.
        radioCash.setTextColor(Color.parseColor(MainActivity.radioOnColor));
        radioCredit.setTextColor(Color.parseColor(MainActivity.greyColor));
        radioCreditDelivery.setTextColor(Color.parseColor(MainActivity.greyColor));
        lblCash.setTextColor(Color.parseColor(MainActivity.radioOnColor));
        lblCredit.setTextColor(Color.parseColor(MainActivity.greyColor));
        lblCreditDelivery.setTextColor(Color.parseColor(MainActivity.greyColor));

        // Cash: card=0 sends checkout straight to uploadOrder, and the saved-card rows are hidden.
        cash_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioCash.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                radioCredit.setTextColor(Color.parseColor(MainActivity.greyColor));
                radioCreditDelivery.setTextColor(Color.parseColor(MainActivity.greyColor));
                lblCash.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                lblCredit.setTextColor(Color.parseColor(MainActivity.greyColor));
                lblCreditDelivery.setTextColor(Color.parseColor(MainActivity.greyColor));
                thecash = 1;
                thecredit = 0;
                card = 0;
                saveView.setVisibility(View.GONE);
                useView.setVisibility(View.GONE);
            }
        });

        // Online card: card=1 sends checkout through uploadOrderTemp and the payment page.
        // getCardOperation then looks up a saved card and, when one exists, shows useView with it
        // preselected.
        credit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioCash.setTextColor(Color.parseColor(MainActivity.greyColor));
                radioCredit.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                radioCreditDelivery.setTextColor(Color.parseColor(MainActivity.greyColor));
                lblCash.setTextColor(Color.parseColor(MainActivity.greyColor));
                lblCredit.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                lblCreditDelivery.setTextColor(Color.parseColor(MainActivity.greyColor));

                thecash = 0;
                thecredit = 0;
                card = 1;
                useView.setVisibility(View.GONE);
                new getCardOperation().execute();
            }
        });

        // Flips MainActivity.saveCard between 1 and 0 and swaps the icon to match.
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.saveCard == 1) {
                    save_btn.setImageDrawable(saveOff);
                    MainActivity.saveCard = 0;
                } else {
                    save_btn.setImageDrawable(saveOn);
                    MainActivity.saveCard = 1;
                }
            }
        });


        // Deletes the saved card on the server; on success deleteOperation hides the card rows and
        // fetches again.
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new deleteOperation().execute();
            }
        });

        // This and new_btn run the same toggle, so tapping either row flips between the saved card
        // (useCard 1) and a new card (useCard 0).
        use_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.useCard == 1) {
                    lblUse.setTextColor(Color.parseColor(MainActivity.greyColor));
                    radioUse.setTextColor(Color.parseColor(MainActivity.radioOffColor));
                    radioUse.setText("\uf111");

                    lblNew.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    radioNew.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    radioNew.setText("\uf058");
                    MainActivity.useCard = 0;
                } else {
                    lblUse.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    radioUse.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    radioUse.setText("\uf058");

                    lblNew.setTextColor(Color.parseColor(MainActivity.greyColor));
                    radioNew.setTextColor(Color.parseColor(MainActivity.radioOffColor));
                    radioNew.setText("\uf111");
                    MainActivity.useCard = 1;
                }
            }
        });

        new_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.useCard == 1) {
                    lblUse.setTextColor(Color.parseColor(MainActivity.greyColor));
                    radioUse.setTextColor(Color.parseColor(MainActivity.radioOffColor));
                    radioUse.setText("\uf111");

                    lblNew.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    radioNew.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    radioNew.setText("\uf058");
                    MainActivity.useCard = 0;
                } else {
                    lblUse.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    radioUse.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    radioUse.setText("\uf058");

                    lblNew.setTextColor(Color.parseColor(MainActivity.greyColor));
                    radioNew.setTextColor(Color.parseColor(MainActivity.radioOffColor));
                    radioNew.setText("\uf111");
                    MainActivity.useCard = 1;
                }
            }
        });

        // Bell, bread, cutlery and call are independent 0/1 toggles sent with the order; the
        // colour shows the current state.
        bell_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thebell == 1) {
                    radioBell.setTextColor(Color.parseColor(MainActivity.greyColor));
                    lblBell.setTextColor(Color.parseColor(MainActivity.greyColor));
                    thebell = 0;
                } else {
                    radioBell.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    lblBell.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    thebell = 1;
                }
            }
        });

        bread_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thebread == 1) {
                    radioBread.setTextColor(Color.parseColor(MainActivity.greyColor));
                    lblBread.setTextColor(Color.parseColor(MainActivity.greyColor));
                    thebread = 0;
                } else {
                    radioBread.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    lblBread.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    thebread = 1;
                }
            }
        });

        cutl_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thecutl == 1) {
                    radioCutl.setTextColor(Color.parseColor(MainActivity.greyColor));
                    lblCutl.setTextColor(Color.parseColor(MainActivity.greyColor));
                    thecutl = 0;
                } else {
                    radioCutl.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    lblCutl.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    thecutl = 1;
                }
            }
        });

        call_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thecall == 1) {
                    radioCall.setTextColor(Color.parseColor(MainActivity.greyColor));
                    lblCall.setTextColor(Color.parseColor(MainActivity.greyColor));
                    thecall = 0;
                } else {
                    radioCall.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    lblCall.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    thecall = 1;
                }
            }
        });

        // Marks change as requested and opens ChangeAmountActivity; nothing here sets it back to 0
        // except the resets after an order or a payment error.
        change_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thechange = 1;
                radioChange.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                lblChange.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                Intent intent = new Intent(OrderActivity.this,
                        ChangeAmountActivity.class);
                OrderActivity.this.startActivity(intent);
            }
        });
        // Card on delivery: thecredit=1 with card=0, so checkout still goes straight to
        // uploadOrder.
        creditc_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioCash.setTextColor(Color.parseColor(MainActivity.greyColor));
                radioCredit.setTextColor(Color.parseColor(MainActivity.greyColor));
                radioCreditDelivery.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                lblCash.setTextColor(Color.parseColor(MainActivity.greyColor));
                lblCredit.setTextColor(Color.parseColor(MainActivity.greyColor));
                lblCreditDelivery.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                thecash = 0;
                thecredit = 1;
                card = 0;
                saveView.setVisibility(View.GONE);
                useView.setVisibility(View.GONE);
            }
        });


        btnChangeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderActivity.this,
                        AddressesActivity.class);
                OrderActivity.this.startActivity(intent);
            }
        });

        // Closing the card page cancels the temporary order on the server through cancelOperation,
        // which sends the current ORDER_ID. The keyboard call is wrapped because
        // hideKeyboardwithoutPopulate dereferences the focused view, which can be null.
        btnClosePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    hideKeyboardwithoutPopulate(OrderActivity.this);
                } catch (Exception ignore) {
                }
                webLayout.setVisibility(View.GONE);
                new cancelOperation().execute();
            }
        });

        // Same as the new-card close button, for the saved-card layout.
        btnSavedClosePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    hideKeyboardwithoutPopulate(OrderActivity.this);
                } catch (Exception ignore) {
                }
                savedLayout.setVisibility(View.GONE);
                new cancelOperation().execute();
            }
        });

        // Delivery starts selected, matching method = "delivery" set at the top of onCreate.
        radioDelivery.setText("\uf058");
        radioTakeaway.setText("\uf111");
        radioDelivery.setTextColor(Color.parseColor(MainActivity.radioOnColor));
        lblDelivery.setTextColor(Color.parseColor(MainActivity.blackColor));
        radioTakeaway.setTextColor(Color.parseColor(MainActivity.greyColor));
        lblTakeaway.setTextColor(Color.parseColor(MainActivity.greyColor));

        // Switching to delivery zeroes every id, then getAddress reselects the first saved address
        // when its reply arrives; updateTotal adds the delivery fee again.
        btnDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioDelivery.setText("\uf058");
                radioTakeaway.setText("\uf111");
                radioDelivery.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                lblDelivery.setTextColor(Color.parseColor(MainActivity.blackColor));
                radioTakeaway.setTextColor(Color.parseColor(MainActivity.greyColor));
                lblTakeaway.setTextColor(Color.parseColor(MainActivity.greyColor));
                branchesView.setVisibility(View.GONE);
                deliveryView.setVisibility(View.VISIBLE);
                addressId = 0;
                addressRid = 0;
                branchId = 0;
                getAddress();
                method = "delivery";
                updateTotal();
            }
        });

        // Takeaway zeroes the ids and reloads the branch list, so checkout refuses the order until
        // a real branch is picked; updateTotal drops the delivery fee.
        btnTakeaway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioDelivery.setText("\uf111");
                radioTakeaway.setText("\uf058");
                radioDelivery.setTextColor(Color.parseColor(MainActivity.greyColor));
                lblDelivery.setTextColor(Color.parseColor(MainActivity.greyColor));
                radioTakeaway.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                lblTakeaway.setTextColor(Color.parseColor(MainActivity.blackColor));
                branchesView.setVisibility(View.VISIBLE);
                deliveryView.setVisibility(View.GONE);
                addressId = 0;
                addressRid = 0;
                branchId = 0;
                getBranches();
                method = "takeaway";
                updateTotal();
            }
        });

        // Maps the picked row back to a branch by comparing names in the current language, since
        // names and branchesArrayList share positions. Choosing the placeholder sets branchId 0,
        // and with duplicate names the last matching branch wins.
        branchesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                for (Branch b : branchesArrayList) {
                    if (MainActivity.mylang.equals("ar")) {
                        if (b.getNameAr().equals(names.get(position))) {
                            branchId = b.getId();
                            addressId = 0;
                            addressRid = 0;
                            branchName = b.getNameAr();
                        }
                    } else {
                        if (b.getName().equals(names.get(position))) {
                            branchId = b.getId();
                            addressId = 0;
                            addressRid = 0;
                            branchName = b.getName();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // Both tasks run in the background; vatOperation shows a progress dialog until the VAT
        // text arrives.
        new getSdkToken().execute();
        new vatOperation().execute();

        // Sends a screen-view hit for analytics.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("OrderAcvitity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        webLayout = findViewById(R.id.webLayout);
        webLayout.setBackgroundColor(Color.parseColor(MainActivity.mainColor));

        mainIntent = getIntent();

        Log.e("UserId", "" + MainActivity.userId);

        //creating api
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.shop.example/store/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        service = retrofit.create(ZWZService.class);

        // Fetches the user. The reply fills MainActivity.userPhone and userEmail, the email that
        // payCard and uploadOrderTemp split on "@", and user, whose email collectRequestMap reads.
        Call<User> userCall = service.getUsers(MainActivity.userId);
        userCall.enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.e("Response body:", response.body().toString());

                Log.e("here", "here");
                user = response.body();
                MainActivity.userPhone = user.getMobile();
                MainActivity.userEmail = user.getEmail();

                lblAddressPhone.setText(MainActivity.userPhone);

            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e("ERROR:", "" + t.getMessage());
            }
        });

        Retrofit cartRetrofit = new Retrofit.Builder()
                .baseUrl("https://api.shop.example/store/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        cartSize = findViewById(R.id.cart_size);
        // The badge shows total units: 2 of one product and 3 of another show "5", and an empty
        // cart shows a blank.
        if (cartSize != null) {
            if (MainActivity.cart.getCart().size() == 0) {
                cartSize.setText(" ");
            } else {
                Integer count = 0;
                for (Product c : MainActivity.cart.getCart()) {
                    count = count + c.getQuantity();
                }
                cartSize.setText(count.toString());
            }
        }

        // total is reset so that the updateTotal call below rebuilds it from the cart.
        total = 0.00;

        service = cartRetrofit.create(ZWZService.class);

        listView = findViewById(R.id.cartListView);

        TextView checkout_IV = findViewById(R.id.checkout_IV);
        checkout_IV.setTextColor(Color.parseColor(MainActivity.buttonsTextColor));
        checkout_IV.setBackgroundColor(Color.parseColor(MainActivity.buttonsBgColor));

        deliveryFeeTV = findViewById(R.id.delivery_fees_tv);
        totalTV = findViewById(R.id.subtotal_tv);

        TextView lbl = findViewById(R.id.delivery_fees_lbl);

        lbl.setTextColor(Color.parseColor(MainActivity.orderLblColor));
        totalTV.setTextColor(Color.parseColor(MainActivity.orderLblColor));
        deliveryFeeTV.setTextColor(Color.parseColor(MainActivity.orderLblColor));

        CartAdapter adapter = new CartAdapter(MainActivity.cart.getCart(), this, 1);
        listView.setAdapter(adapter);

        loginPreferences = getSharedPreferences("loginPrefs",
                Context.MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();

        // With a saved login the stored uid replaces MainActivity.userId; the user, address and
        // branch requests above were already sent with the previous value.
        saveLogin = loginPreferences.getBoolean("saveLogin", false);
        if (saveLogin) {
            MainActivity.userId = Integer.parseInt(loginPreferences.getString("uid", ""));
        }

        updateTotal();

        if (method.equals("delivery")) {
            method = "delivery";
            deliveryFeeTV.setText(MainActivity.deliveryCharge + " AED");
        } else if (method.equals("gps")) {
            method = "gps";
            deliveryFeeTV.setText(MainActivity.deliveryCharge + "0 AED");
        } else {
            deliveryFeeTV.setText("0 AED");
        }

        totalTV.setText(formatNumber(total) + " AED");

        final IconTextView back = findViewById(R.id.back);
        back.setTextColor(Color.parseColor(MainActivity.iconsColor));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Checkout gate, in order: an update prompt when versionFlag is "1"; an empty-cart
        // message; for takeaway a selected branch; for delivery a saved address or GPS
        // coordinates. Card payments then create a temporary order and open the payment page, and
        // every other payment sends the order directly.
        checkout_IV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Card: ", card + "");

                if (MainActivity.versionFlag.equals("1")){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            OrderActivity.this);
                    if(MainActivity.mylang.equals("en")){
                        alertDialog
                                .setMessage(
                                        "To ensure an exceptional experience while using our app, please update the app.");
                    }
                    else {
                        alertDialog
                                .setMessage(
                                        "لضمان تجربة استثنائية أثناء استخدام التطبيق لدينا، يرجى تحديث التطبيق.");
                    }
                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = getPackageName();
                                    try {
                                        // Tries MainActivity.updateLink first and falls back to
                                        // the store web page when no app can open it.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.updateLink)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                    dialog.cancel();
                                }
                            });
                    alertDialog.setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
                else{
                    if (MainActivity.cart.getCart().size() == 0) {
                        if(MainActivity.mylang.equals("ar")){
                            Toast
                                    .makeText(
                                            OrderActivity.this,
                                            "سلتك فارغة",
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                        else {
                            Toast
                                    .makeText(OrderActivity.this,
                                            "Your Cart is Empty!",
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {

                        // branchId 0 is the placeholder row or the reset value, so takeaway needs
                        // an explicit pick.
                        if (method.equals("takeaway")) {
                            if (branchId == 0) {
                                Toast
                                        .makeText(
                                                OrderActivity.this,
                                                MainActivity.poplang[15],
                                                Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                        } else {
                            // A delivery without a saved address is allowed only when
                            // DeliverToGPSActivity holds both coordinates.
                            if (addressId == 0 && addressRid == 0) {
                                if (DeliverToGPSActivity.lat == null
                                        || DeliverToGPSActivity.lng == null) {
                                    Toast
                                            .makeText(
                                                    OrderActivity.this,
                                                    MainActivity.poplang[14],
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                    return;
                                }
                            }
                        }

                        // card==1 comes only from the online card option.
                        if (card == 1 && !MainActivity.versionFlag.equals("1")) {

                            uploadOrderTemp();

                        } else {
                            if (!MainActivity.versionFlag.equals("1")) {
                                // Hides any payment page still visible before the order is sent
                                // directly.
                                webLayout.setVisibility(View.GONE);
                                uploadOrder();
                            } else {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                        OrderActivity.this);
                                if(MainActivity.mylang.equals("en")){
                                    alertDialog
                                            .setMessage(
                                                    "To ensure an exceptional experience while using our app, please update the app.");
                                }
                                else {
                                    alertDialog
                                            .setMessage(
                                                    "لضمان تجربة استثنائية أثناء استخدام التطبيق لدينا، يرجى تحديث التطبيق.");
                                }
                                alertDialog.setCancelable(true);
                                alertDialog.setPositiveButton(
                                        "Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                final String appPackageName = getPackageName();
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.shop")));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                                dialog.cancel();
                                            }
                                        });
                                alertDialog.setNegativeButton(
                                        "No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = alertDialog.create();
                                alert.show();
                            }
                        }
                    }
                }
            }
        });

        btnPayCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payCard();
            }
        });
        btnSavedPayCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paySavedCard();
            }
        });

        // Client for the app-indexing calls made in onStart and onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        discountTV.setText("0 AED");

        // scroll must be bound before justifyListViewHeightBasedOnChildren, which sets its focus
        // behaviour.
        scroll = findViewById(R.id.scrollAll);

        justifyListViewHeightBasedOnChildren(listView);


        // Runs last, so a default discount offered by the server becomes the floor that a later
        // voucher must meet.
        getDefaultDiscount();


    }

    /**
     * Clears any coupon and recomputes, then asks the server for a default discount. A positive
     * integer reply becomes a percentage coupon under the code "DefaultOffer"; for example "10"
     * takes 10% off the post-offer total. An empty reply or "0" leaves no discount.
     */
    void getDefaultDiscount() {


        MainActivity.couponVal = 0.0;
        discountVal = 0.0;
        updateTotal();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.shop.example/store/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ZWZService service = retrofit.create(ZWZService.class);

        Call<ResponseBody> call = service.getDefaultDiscount();
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                try {
                    String data = response.body().string();
                    if (!data.equals("") && !data.isEmpty() && Integer.parseInt(data) > 0) {


                        MainActivity.couponVal = Integer.parseInt(data);
                        voucherCode = "DefaultOffer";
                        couponType = "percent";
                        updateTotal();


                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {


                Log.e("LOGIN", t.toString());

            }
        });

    }

    /**
     * Card-form callback: an empty number lists every supported type, otherwise only the detected
     * type is highlighted.
     */
    @Override
    public void onCardTypeChanged(CardType cardType) {
        if (cardType == CardType.EMPTY) {
            mSupportedCardTypesView.setSupportedCardTypes(SUPPORTED_CARD_TYPES);
        } else {
            mSupportedCardTypesView.setSelected(new CardType[]{cardType});
        }
    }

    /**
     * Card-form submit: a valid form goes to payCard; otherwise validate() marks the bad fields
     * and a toast reports it.
     */
    @Override
    public void onCardFormSubmit() {
        if (mCardForm.isValid()) {
            payCard();

        } else {
            mCardForm.validate();
            Toast.makeText(this, "invalid", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the superclass see the item but always reports it as unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        return false;
    }


    /**
     * Sizes a ListView inside a ScrollView to its full content so every row shows. Each row is
     * measured with an unspecified spec (measure(0, 0)), the heights are summed and the dividers
     * between rows added. Three rows of 120 px with 2 px dividers give 360 + 4 = 364. Any result
     * at or below 100 px becomes 100, including an empty list, where the divider term is negative.
     * The adapter must be a CartAdapter, and scroll must already be bound.
     */
    public static void justifyListViewHeightBasedOnChildren(ListView listView) {

        CartAdapter adapter = (CartAdapter) listView.getAdapter();

        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (adapter.getCount() - 1));
        if (params.height > 100) {
            listView.setLayoutParams(params);

        } else {
            params.height = 100;
            listView.setLayoutParams(params);
        }
        listView.requestLayout();
        scroll.setFocusableInTouchMode(true);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }

    /**
     * Builds the purchase parameters: command, the user's email, currency, amount in minor units,
     * language, a fresh four-character reference and the SDK token, plus token_name when a saved
     * card is in use. A total of 45.5 becomes "4550", and the cast truncates, so 45.555 becomes
     * 4555. user must already be loaded by the getUsers reply.
     */
    private Map<String, String> collectRequestMap(String sdkToken) {
        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put(COMMAND, "PURCHASE");
        requestMap.put("customer_email", user.getEmail());
        requestMap.put("currency", CURRENCY);
        requestMap.put(AMOUNT, String.valueOf((int) (total * 100)));
        requestMap.put("language", "en");
        requestMap.put("merchant_reference", randomString(4));
        requestMap.put("sdk_token", sdkToken);
        if (MainActivity.useCard == 1) {
            requestMap.put("token_name", MainActivity.tranid);
            Log.e("token_name", MainActivity.tranid);
        }
        return requestMap;
    }

    /**
     * Saved-card payment: it requires the CVV, then posts the order id and CVV to the
     * saved-payment page in a WebView inside savedLayout. The query string carries total,
     * ORDER_ID, the card token and the email. Page loads are then routed by URL, and returning
     * pages are read back through MyJavaScriptInterface.
     */
    void paySavedCard() {
        if (txtSavedCVV.getText().toString().isEmpty()) {
            Toast.makeText(OrderActivity.this, "Please fill in all the Fields!", Toast.LENGTH_SHORT).show();
        } else {


            final String savedCardCVV = txtSavedCVV.getText().toString();

            // The dialog is kept in the shared progress field; the WebView client and processHTML
            // show or dismiss it.
            progress = ProgressDialog.show(this, MainActivity.appName, "",
                    true, false);
            progress.setContentView(R.layout.progress_bar);

            webView = new WebView(this);
            RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            webView.setLayoutParams(webViewLayoutParams);

            savedLayout.addView(webView);
            // INVISIBLE rather than GONE, so the WebView keeps its layout while loading; the
            // client makes it visible only when a page needs the user.
            savedLayout.setVisibility(View.INVISIBLE);

            // (int) total drops the fraction, so 45.75 is sent as 45, unlike the minor units used
            // by payCard.
            String url = "https://api.shop.example/store/mobile_pay/saved_payment.php?total=" + (int) total +
                    "&oid=" +ORDER_ID +
                    "&token_name=" + MainActivity.tranid +
                    "&customer_email=" +MainActivity.userEmail;
            webView.getSettings().setJavaScriptEnabled(true);
            // Exposes processHTML to page script under the name HTMLOUT, which the injected
            // javascript: URLs below call.
            webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");


            StringBuffer postParams = new StringBuffer();
            postParams.append(ServiceUtility.addToPostParams("oid", ORDER_ID));
            // the security code goes in the encoded body, out of the URL that is logged
            postParams.append(ServiceUtility.addToPostParams("card_security_code", Uri.encode(savedCardCVV)));
            // The last character of the built parameter string is cut off before the string is
            // posted as UTF-8 bytes.
            String postParam = postParams.substring(0, postParams.length() - 1);
            webView.postUrl(url, EncodingUtils.getBytes(postParam, "UTF-8"));


            // Routing after each page load: a URL with "final", or a receive, save_token or
            // saved_payment page, means the flow has returned. The layout is then hidden and the
            // page HTML passed to processHTML. Any other page is shown so the user can complete
            // it, such as a card verification step.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.e("RETURL: ", url);
                    if (url.contains("final")) {
                        if (!progress.isShowing()) {
                            progress.show();
                        }
                        savedLayout.setVisibility(View.GONE);
                        // Wraps the document's inner HTML in head tags and hands it to
                        // HTMLOUT.processHTML.
                        webView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    } else if (url.contains("receive") || url.contains("save_token") || url.contains("saved_payment")) {


                        if (!progress.isShowing()) {
                            progress.show();
                        }

                        savedLayout.setVisibility(View.GONE);

                        webView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

                    } else {
                        Log.e("secure3dsSimulator", "OPEN WEB VIEW");
                        if (progress.isShowing()) {
                            progress.dismiss();
                            Log.e("Dialog", "dimiss!");
                        }
                        savedLayout.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);

                    }

                }
            });
        }
    }

    /**
     * New-card payment: it checks that all four fields are filled, then builds a hidden
     * tokenization form. The form carries the signature from uploadOrderTemp, ORDER_ID as
     * reference and a return URL on the shop server, and submits itself in a WebView. Page loads
     * are routed by URL as in paySavedCard, with tokenization pages also treated as returning.
     */
    void payCard() {

        if (txtExpiry.getText().toString().isEmpty() || txtCardName.getText().toString().isEmpty() || txtCardNumber.getText().toString().isEmpty() || txtCVV.getText().toString().isEmpty()) {

            Toast.makeText(OrderActivity.this, "Please fill in all the Fields!", Toast.LENGTH_SHORT).show();
        } else {

            // values are HTML-encoded because they are placed inside the form markup below
            final String EXPIRY_DATE = TextUtils.htmlEncode(txtExpiry.getText().toString().substring(Math.max(txtExpiry.getText().toString().length() - 2, 0)) + txtExpiry.getText().toString().substring(0, 2));

            // The expiry above is reordered from "MM/YY" to "YYMM" by taking the last two
            // characters and then the first two, so "12/30" becomes "3012".
            final String card_security_code = TextUtils.htmlEncode(txtCVV.getText().toString());
            final String card_holder_name = TextUtils.htmlEncode(txtCardName.getText().toString());
            // The spaces inserted by the number watcher are removed, so the form carries digits
            // only.
            final String card_number = TextUtils.htmlEncode(txtCardNumber.getText().toString().replace(" ", ""));

            progress = ProgressDialog.show(this, MainActivity.appName, "",
                    true, false);
            progress.setContentView(R.layout.progress_bar);

            webView = new WebView(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(lp);
            webView.setBackgroundColor(Color.WHITE);
            webLayout.addView(webView);
            // Hidden until a page needs the user; the WebView client decides.
            webLayout.setVisibility(View.INVISIBLE);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

            String emailHalf = MainActivity.userEmail.split("@")[0];
            String other = MainActivity.userEmail.split("@")[1];
            String otherHalf = other.split("\\.")[0];

            // Return URL for the payment page; the amount is in minor units, so 45.5 becomes 4550.
            String url = "https://api.shop.example/store/middle_pay/redirectresponse.php?" +
                    "from=phone" +
                    "&amount=" + (int)(total * 100 )+
                    "&uid=" + MainActivity.userId +
                    "&loc=" + emailHalf +
                    "&domain=" + otherHalf;
            String urlWithHeader;
            // The two forms differ only in remember_me: YES when the save switch is on, NO
            // otherwise.
            if(toggleSave.isChecked()){
                urlWithHeader =
                        "<form id='myForm' action='https://checkout.payfort.com/FortAPI/paymentPage' method='post'>" +
                        "<input type='hidden' name='signature' value='"+mysig+"'/>" +
                        "<input type='hidden' name='merchant_identifier' value='YOUR_MERCHANT_IDENTIFIER'/>" +
                        "<input type='hidden' name='access_code' value='YOUR_PAYMENT_ACCESS_CODE'/>" +
                        "<input type='hidden' name='language' value='en'/>" +
                        "<input type='hidden' name='service_command' value='TOKENIZATION'/>" +
                        "<input type='hidden' name='merchant_reference' value='"+ORDER_ID+"'/>" +
                        "<input type='hidden' name='return_url' value='"+url+"'/>" +
                        "<input type='hidden' name='card_number' value='"+card_number+"'/>" +
                        "<input type='hidden' name='expiry_date' value='"+EXPIRY_DATE+"'/>" +
                        "<input type='hidden' name='card_security_code' value='"+card_security_code+"'/>" +
                        "<input type='hidden' name='card_holder_name' value='"+card_holder_name+"'/>"+
                        "<input type='hidden' name='remember_me' value='YES'/>"+
                        "</form>" +
                        "<script type='text/javascript'>document.getElementById('myForm').submit();</script>";
            }
            else{
                urlWithHeader =
                        "<form id='myForm' action='https://checkout.payfort.com/FortAPI/paymentPage' method='post'>" +
                        "<input type='hidden' name='signature' value='"+mysig+"'/>" +
                        "<input type='hidden' name='merchant_identifier' value='YOUR_MERCHANT_IDENTIFIER'/>" +
                        "<input type='hidden' name='access_code' value='YOUR_PAYMENT_ACCESS_CODE'/>" +
                        "<input type='hidden' name='language' value='en'/>" +
                        "<input type='hidden' name='service_command' value='TOKENIZATION'/>" +
                        "<input type='hidden' name='merchant_reference' value='"+ORDER_ID+"'/>" +
                        "<input type='hidden' name='return_url' value='"+url+"'/>" +
                        "<input type='hidden' name='card_number' value='"+card_number+"'/>" +
                        "<input type='hidden' name='expiry_date' value='"+EXPIRY_DATE+"'/>" +
                        "<input type='hidden' name='card_security_code' value='"+card_security_code+"'/>" +
                        "<input type='hidden' name='card_holder_name' value='"+card_holder_name+"'/>"+
                        "<input type='hidden' name='remember_me' value='NO'/>"+
                        "</form>" +
                        "<script type='text/javascript'>document.getElementById('myForm').submit();</script>";
            }

            // loadData renders the form, and its inline script submits it, which starts the page
            // loads handled below.
            webView.loadData(urlWithHeader, "text/html", "UTF-8");

            progress.show();

            // Same routing as in paySavedCard, with tokenization pages also counted as returning;
            // the catches only wrap the progress dialog calls.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {


                    Log.e("RETURL: ", url);

                    if (url.contains("final")) {
                        Log.e("RETURL: ", "final");
                        try {
                            if (!progress.isShowing()) {
                                progress.show();
                            }
                        } catch (Exception ignore){}
                        webLayout.setVisibility(View.GONE);
                        webView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    } else if (url.contains("receive") || url.contains("saved_payment") || url.contains("tokenization") || url.contains("save_token")) {


                        Log.e("RETURL: ", "processing");
                        try {
                            if (!progress.isShowing()) {
                                progress.show();
                            }
                        } catch (Exception ignore){}

                        webLayout.setVisibility(View.GONE);

                        webView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

                    }
                    else {
                        Log.e("secure3dsSimulator", "OPEN WEB VIEW");
                        webLayout.setVisibility(View.VISIBLE);

                        webView.setVisibility(View.VISIBLE);
                        try {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        } catch (Exception ignore){}
                    }


                }
            });

        }
    }

    /**
     * Starts the app-indexing view action; onStop ends the same action and disconnects, so the two
     * must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Order Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://me.evvivex.alsafadi/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);

    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Order Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://me.evvivex.alsafadi/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Reapplies the current language through App.changeLang and stores it under "language" in the
     * default preferences with commit, which writes synchronously.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (MainActivity.mylang.equals("en")) {
            App app = new App();
            app.changeLang("en", OrderActivity.this);

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("language",
                    "en");
            editor.commit();
        } else {
            App app = new App();
            app.changeLang("ar", OrderActivity.this);

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("language",
                    "ar");
            editor.commit();
        }
    }

    /**
     * Refreshes MainActivity's delivery data and reapplies the language; super.onBackPressed is
     * not called, and finish() closes the screen directly.
     */
    @Override
    public void onBackPressed() {
        MainActivity.getDelivery();

        if (MainActivity.mylang.equals("en")) {
            App app = new App();
            app.changeLang("en", OrderActivity.this);

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("language",
                    "en");
            editor.commit();
        } else {
            App app = new App();
            app.changeLang("ar", OrderActivity.this);

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("language",
                    "ar");
            editor.commit();
        }
        Log.e("MY_LANG_BACK",MainActivity.mylang);
        finish();
    }


    /**
     * Loads the user's saved addresses and preselects the first for delivery: its labels fill the
     * address card, addressId, addressRid and addressName are set, and branchId becomes 0. With no
     * addresses a notice is shown and the ids are 0; a failed request also zeroes the ids. It
     * replaces the service field, which getBranches then uses.
     */
    void getAddress() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.shop.example/store/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        service = retrofit.create(ZWZService.class);

        Call<Addresses> addressesCall = service.getLocations(MainActivity.userId, MainActivity.rid);
        addressesCall.enqueue(new Callback<Addresses>() {

            @Override
            public void onResponse(Call<Addresses> call, Response<Addresses> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                addressArrayList = response.body().getAddresses();

                if (addressArrayList.size() > 0) {
                    Address a = addressArrayList.get(0);

                    lblAddressFull.setText(a.getFull());
                    lblAddressTitle.setText(a.getName());
                    if (MainActivity.userPhone != null) {
                        lblAddressPhone.setText(MainActivity.userPhone);
                    }
                    addressId = a.getId();
                    addressRid = a.getRid();
                    branchId = 0;
                    addressName = a.getName();
                } else {
                    lblAddressTitle.setText("No addresses found.");
                    addressId = 0;
                    addressRid = 0;
                }
            }

            @Override
            public void onFailure(Call<Addresses> call, Throwable t) {
                addressId = 0;
                addressRid = 0;
            }
        });

    }

    /**
     * Loads branches into the spinner. A non-empty list gets a placeholder with id 0 at index 0,
     * labelled in the current language, and names is rebuilt from that same list so positions line
     * up. An empty reply leaves names empty and the spinner blank, and failures are only logged.
     */
    void getBranches() {
        service.getBranches(MainActivity.userId, MainActivity.rid).enqueue(new Callback<Branches>() {
            @Override
            public void onResponse(Call<Branches> call, Response<Branches> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                Branches b = response.body();
                branchesArrayList = b.getBranches();
                names = new ArrayList<String>();

                if (branchesArrayList.size() != 0) {
                    if (MainActivity.mylang.equals("ar")) {
                        Branch br = new Branch();
                        br.setId(0);
                        br.setNameAr("إختر الفرع");
                        br.setName("");
                        br.setCity("");
                        branchesArrayList.add(0, br);
                        for (Branch branch : branchesArrayList) {
                            names.add(branch.getNameAr());
                        }
                    } else {
                        Branch br = new Branch();
                        br.setId(0);
                        br.setCity("");
                        br.setName("Select Branch");
                        br.setNameAr("");
                        branchesArrayList.add(0, br);
                        for (Branch branch : branchesArrayList) {
                            names.add(branch.getName());
                        }
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(OrderActivity.this, R.layout.spinner_item_bran, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                branchesSpinner.setAdapter(adapter);
            }

            @Override
            public void onFailure(Call<Branches> call, Throwable t) {
                Log.e("Failed", "" + t.getMessage());
            }
        });
    }

    /**
     * Refreshes the address card. For delivery it shows the saved address whose id equals
     * addressId and leaves the card unchanged if none matches; addressArrayList must already be
     * loaded. For any other method it shows the GPS labels, provided the views have been bound.
     */
    public static void updateAddress() {
        if (method.equals("delivery")) {
            for (int i = 0; i < addressArrayList.size(); i++) {
                Address a = addressArrayList.get(i);
                if (a.getId() == addressId) {
                    lblAddressFull.setText(a.getFull());
                    lblAddressTitle.setText(a.getName());
                    if (MainActivity.userPhone != null) {
                        lblAddressPhone.setText(MainActivity.userPhone);
                    }
                    return;
                }
            }
            return;
        }
        if (lblAddressFull != null) {
            lblAddressFull.setText("My Location");
            lblAddressTitle.setText("Deliver to GPS");
            if (MainActivity.userPhone != null) {
                lblAddressPhone.setText(MainActivity.userPhone);
            }
        }
    }

    /**
     * Bridge object that the payment page's injected script calls with the HTML of each returning
     * page.
     */
    class MyJavaScriptInterface {
        /**
         * Text containing "error" shows a card-details message, resets the order flags and closes
         * the screen. Text containing a comma and "success", in any case, stores the card and
         * token fields, saves the card when asked and sends the order once. Any other text keeps
         * the progress dialog up. In every case the payment layouts are hidden, the WebView
         * destroyed and the language reapplied.
         */
        @JavascriptInterface
        public void processHTML(final String html) {
            // The page's script calls this on the WebView's bridge thread; the views belong to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Html.fromHtml drops the markup, so the checks below see only the page text.
                    String pageText = Html.fromHtml(html).toString();
                    Log.e("RETURN_HTML", pageText);
                    if (pageText.indexOf("error") != -1) {

                        progress.dismiss();
                        String errorMessage;
                        if (MainActivity.mylang.equals("en")) {
                            errorMessage = "Please check your card details";
                        } else {
                            errorMessage = "الرجاء التأكد من تفاصيل بطاقتك";
                        }


                        Toast.makeText(OrderActivity.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();

                        // Resets the static order state, since the screen closes and these values
                        // would otherwise carry into the next checkout.
                        changeval = 0;
                        thebell = 0;
                        thecutl = 0;
                        thecall = 0;
                        thecash = 1;
                        thecredit = 0;
                        thechange = 0;
                        card = 0;
                        now = 1;
                        scheduled = 0;
                        DeliverToGPSActivity.lng = null;
                        DeliverToGPSActivity.lat = null;
                        addressId = 0;
                        addressRid = 0;
                        method = "delivery";
                        finish();

                    } else {
                        if (pageText.toLowerCase().contains(",") && pageText.toLowerCase().contains("success")) {

                            if(pageText.length() > 5) {
                                if (pageText.toLowerCase().contains(",") && pageText.length() > 5) {
                                    // The first field becomes MainActivity.card and the second the
                                    // token in tranid; "CARD,TOKEN,success" gives card "CARD" and
                                    // tranid "TOKEN".
                                    final String[] token_name = pageText.split(",");
                                    MainActivity.card = token_name[0];
                                    MainActivity.tranid = token_name[1];
                                    Log.e("SAVE_CARD", MainActivity.card + " " + MainActivity.tranid);

                                    // saveOperation runs only with a non-blank token and the save
                                    // switch on.
                                    if(MainActivity.tranid.trim().length() > 0){
                                        if(toggleSave.isChecked()) {
                                            new saveOperation().execute();
                                        }
                                    }
                                }
                            }

                            // flag stops a second success page from sending the order again.
                            if (flag == 0) {
                                progress.dismiss();
                                uploadOrder();
                                flag = 1;
                            }
                            Toast.makeText(OrderActivity.this.getApplicationContext(), "Transaction Successful!", Toast.LENGTH_SHORT).show();

                        } else {
                            progress.show();
                        }
                    }
                    webLayout.setVisibility(View.GONE);
                    savedLayout.setVisibility(View.GONE);
                    // A destroyed WebView cannot be reused; payCard and paySavedCard each create a
                    // new one.
                    webView.destroy();
                    if (MainActivity.mylang.equals("en")) {
                        App app = new App();
                        app.changeLang("en", OrderActivity.this);

                        SharedPreferences sharedPref = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("language",
                                "en");
                        editor.commit();
                    } else {
                        App app = new App();
                        app.changeLang("ar", OrderActivity.this);

                        SharedPreferences sharedPref = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("language",
                                "ar");
                        editor.commit();
                    }

                }
            });
        }
    }

    /**
     * Random alphanumeric string from SecureRandom; each position has 62 choices, so four
     * characters give 62^4 = 14,776,336 possible values.
     */
    String randomString(int len){
        final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }

    /**
     * Sends a prebuilt analytics hit through AnalyticsApplication.eTracker.
     */
    private void sendDataToTracker(Map<String,String> args) {
        AnalyticsApplication.eTracker.send(args);
    }

    /**
     * Sends the final order: it flattens the cart into productString and custs, picks the GPS or
     * saved-address variant of addOrder, and handles the plain-text reply. Success logs the
     * purchase, clears the cart and the static order state, and returns to MainActivity.
     * Closed-shop and error replies only show a message. The cart must not be empty, which
     * checkout enforces.
     */
    public void uploadOrder() {

        // Id used only to group the analytics hits below.
        final String transactionId = randomString(4);



        progress = ProgressDialog.show(this, MainActivity.appName, "",
                true);
        progress.setContentView(R.layout.progress_bar);
        productString = "";

        String lang;
        if (!MainActivity.mylang.equals("ar")) {
            lang = "en";
        } else {
            lang = "ar";
        }

        String custs = "";

        for (Product p : MainActivity.cart.getCart()) {

            // One line per product, "id,quantity,,price,unixTime|"; for example "12,2,,15.0,T|",
            // where T is the product's unix time.
            productString += p.getId() + "," + p.getQuantity() + ",," + p.getPrice() + "," + p.getUnixTime() + "|";
            if (p.getCustomizationArrayList() != null) {
                for (Customization c : p.getCustomizationArrayList()) {

                    Log.e("ADDITIONAL_INSCRUTIONS", c.value);

                    // A customization named "Multicereal" sends its name as its value.
                    if (c.name != null && c.name.equals("Multicereal")) {
                        c.value = "Multicereal";
                    }

                    if (c.price != null) {
                        // Customization 500 with a selection "a,b" is sent with the value "a; b";
                        // the selection needs at least two comma-separated parts.
                        if (c.id == 500 && c.selected.length() > 0) {
                            String[] parts = c.selected.split(",");
                            String bread = parts[0] + "; " + parts[1];
                            // Priced customization line:
                            // "customizationId,productId,name,price,unixTime,value|".
                            custs += c.id + "," + p.getId() + "," + c.name + "," + c.price + "," + p.getUnixTime() + "," + bread + "|";
                        } else {
                            custs += c.id + "," + p.getId() + "," + c.name + "," + c.price + "," + p.getUnixTime() + "," + c.value + "|";
                        }


                    } else if (c.price == null) {
                        // Without a price the line becomes "0,productId,,0,unixTime,value|", a
                        // zero-id, zero-price entry carrying only the value.
                        custs += "0,"+ p.getId() + ",,0," + p.getUnixTime() + "," + c.value + "|";

                    }

                    else if(c.price == null) {
                        if (c.id == 500 && c.selected.length() > 0) {
                            String[] parts = c.selected.split(",");
                            String bread = parts[0] + "; " + parts[1];
                            custs += c.id + "," + p.getId() + "," + c.name + "," + c.price + "," + p.getUnixTime() + "," + bread + "|";
                        } else {
                            custs += c.id + "," + p.getId() + "," + c.name + "," + c.price + "," + p.getUnixTime() + "," + c.value + "|";
                        }
                    }

                }
                Log.e("CUSTS",custs);
            }

        }

        Log.e("Products", productString);
        Log.e("Custs", custs);
        Log.e("address", "" + addressId);

        Call<ResponseBody> call;
        // Removes the trailing "|"; with an empty cart substring(0, -1) would throw, hence the
        // empty-cart check before checkout.
        productString = productString.substring(0, productString.length() - 1);
        // Non-GPS orders send empty location strings. GPS orders send the coordinates and the
        // building, floor and apartment from DeliverToGPSActivity, and method is rewritten to
        // "delivery" first, so the server receives a delivery with coordinates.
        if (!method.equals("gps")) {
            call = service.addOrder(MainActivity.myToken, MainActivity.userId, productString, custs, method,
                    now, scheduled, date, time, addressId, branchId, total,
                    String.valueOf(System.currentTimeMillis() / 1000L), "android",
                    thebell, thecash, thecredit, thechange, changeval,
                    "", "", "", "", "",
                    lang, card, MainActivity.couponVal, MainActivity.rid, thecall, thecutl, ORDER_ID, voucherCode,
                    thebread);
        } else {
            method = "delivery";
            call = service.addOrder(MainActivity.myToken, MainActivity.userId, productString, custs, method,
                    now, scheduled, date, time, addressId, branchId, total,
                    String.valueOf(System.currentTimeMillis() / 1000L), "android",
                    thebell, thecash, thecredit, thechange, changeval,
                    DeliverToGPSActivity.lng,
                    DeliverToGPSActivity.lat,
                    DeliverToGPSActivity.bldg,
                    DeliverToGPSActivity.flr,
                    DeliverToGPSActivity.apart,
                    lang, card, MainActivity.couponVal, MainActivity.rid, thecall, thecutl, ORDER_ID, voucherCode,
                    thebread);
        }

        // Reply protocol: "error", "closeddelivery" and "closedbranch" map to fixed messages,
        // anything containing "closedapp" shows the rest of the text, and any other reply means
        // the order was placed.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    String data = response.body().string();
                    Log.e("ORDER_RESPONSE: ", data);
                    if (data.equals("error")) {
                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        MainActivity.poplang[26],
                                        Toast.LENGTH_LONG).show();
                        productString = "";
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    } else if (data.equals("closeddelivery")) {

                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        MainActivity.poplang[42],
                                        Toast.LENGTH_LONG).show();
                        productString = "";
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    } else if (data.equals("closedbranch")) {

                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        MainActivity.poplang[43],
                                        Toast.LENGTH_LONG).show();
                        productString = "";
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    } else if (data.contains("closedapp")) {
                        // For example "closedappBack soon" shows "Back soon".
                        String closedMsg = data.replace("closedapp", "");
                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        closedMsg,
                                        Toast.LENGTH_LONG).show();
                        productString = "";
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    } else {
                        // The purchase value sent to the event logger is the final total in the
                        // order currency.
                        MainActivity.logger.logPurchase(
                                BigDecimal.valueOf(total),
                                Currency.getInstance(CURRENCY));

                        // Transaction hit with revenue total, tax 0 and shipping fixed at 5.00.
                        sendDataToTracker(new HitBuilders.TransactionBuilder()
                                .setTransactionId(transactionId)
                                .setAffiliation(MainActivity.appName)
                                .setRevenue(total)
                                .setTax(0.00)
                                .setShipping(5.00)
                                .setCurrencyCode(CURRENCY)
                                .build());

                        // One item hit and one "Purchased" event per cart line, all sharing
                        // transactionId.
                        for (Product p : MainActivity.cart.getCart()) {

                            productString += p.getId() + "," + p.getQuantity() + ",," + p.getPrice() + "," + p.getUnixTime() + "|";


                            sendDataToTracker(new HitBuilders.ItemBuilder()
                                    .setTransactionId(transactionId)
                                    .setName(p.getName())
                                    .setSku("")
                                    .setCategory("")
                                    .setPrice(Double.parseDouble(p.getPrice()))
                                    .setQuantity(p.getQuantity())
                                    .setCurrencyCode(CURRENCY)
                                    .build());

                            Bundle bundle = new Bundle();
                            bundle.putString("OrderId", transactionId);
                            bundle.putString("ProductId", p.getId().toString());
                            bundle.putString("ProductName", p.getName());
                            bundle.putString("Price", p.getPrice());
                            MainActivity.logger.logEvent("Purchased", bundle);

                        }

                        // Resets the static order state for the next checkout.
                        changeval = 0;
                        thebell = 0;
                        thebread = 0;
                        thecutl = 0;
                        thecall = 0;
                        thecash = 1;
                        thecredit = 0;
                        thechange = 0;
                        card = 0;
                        now = 1;
                        scheduled = 0;
                        DeliverToGPSActivity.lng = null;
                        DeliverToGPSActivity.lat = null;
                        addressId = 0;
                        addressRid = 0;
                        method = "delivery";
                        ORDER_ID = "";
                        MainActivity.getDelivery();
                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        MainActivity.poplang[33],
                                        Toast.LENGTH_LONG).show();
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        productString = "";

                        if (MainActivity.mylang.equals("en")) {
                            App app = new App();
                            app.changeLang("en", OrderActivity.this);

                            SharedPreferences sharedPref = PreferenceManager
                                    .getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("language",
                                    "en");
                            editor.commit();
                        } else {
                            App app = new App();
                            app.changeLang("ar", OrderActivity.this);

                            SharedPreferences sharedPref = PreferenceManager
                                    .getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("language",
                                    "ar");
                            editor.commit();
                        }

                        // CLEAR_TOP removes the screens above MainActivity from the back stack;
                        // the shared cart is emptied before the start.
                        Intent intent = new Intent(OrderActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MainActivity.cart.setCart(new ArrayList<Product>());
                        OrderActivity.this.startActivity(intent);

                    }
                } catch (IOException ioex) {
                    Toast
                            .makeText(
                                    getApplicationContext(),
                                    MainActivity.poplang[26],
                                    Toast.LENGTH_LONG).show();
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    ioex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                Log.e("Failed", "" + t.getMessage());
                Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    /**
     * First step of a card payment: the same cart payload goes through addOrderTemp under a new
     * ORDER_ID. On success it requests a signature for that id and amount, then shows the
     * saved-card or new-card layout with the price, where paySavedCard or payCard continues. The
     * same reply strings as in uploadOrder produce the same messages.
     */
    public void uploadOrderTemp() {

        productString = "";

        String lang;
        if (!MainActivity.mylang.equals("ar")) {
            lang = "en";
        } else {
            lang = "ar";
        }

        String custs = "";

        for (Product p : MainActivity.cart.getCart()) {

            productString += p.getId() + "," + p.getQuantity() + ",," + p.getPrice() + "," + p.getUnixTime() + "|";

            if (p.getCustomizationArrayList() != null) {
                for (Customization c : p.getCustomizationArrayList()) {

                    // Customization lines are built as in uploadOrder, without the "Multicereal"
                    // rewrite.
                    if (c.price != null) {
                        if (c.id == 500 && c.selected.length() > 0) {
                            String[] parts = c.selected.split(",");
                            String bread = parts[0] + "; " + parts[1];
                            custs += c.id + "," + p.getId() + "," + c.name + "," + c.price + "," + p.getUnixTime() + "," + bread + "|";
                        } else {
                            custs += c.id + "," + p.getId() + "," + c.name + "," + c.price + "," + p.getUnixTime() + "," + c.value + "|";
                        }


                    } else if (c.price == null) {
                        custs += "0,"+ p.getId() + ",,0," + p.getUnixTime() + "," + c.value + "|";

                    }

                    else if(c.price == null) {
                        if (c.id == 500 && c.selected.length() > 0) {
                            String[] parts = c.selected.split(",");
                            String bread = parts[0] + "; " + parts[1];
                            custs += c.id + "," + p.getId() + "," + c.name + "," + c.price + "," + p.getUnixTime() + "," + bread + "|";
                        } else {
                            custs += c.id + "," + p.getId() + "," + c.name + "," + c.price + "," + p.getUnixTime() + "," + c.value + "|";
                        }
                    }

                }
            }

        }

        progress = ProgressDialog.show(this, MainActivity.appName, "",
                true, false);
        progress.setContentView(R.layout.progress_bar);

        Log.e("Products", productString);

        // Same trailing-"|" removal and empty-cart precondition as in uploadOrder.
        productString = productString.substring(0, productString.length() - 1);

        // Generated before the request, so the temporary order, the signature, the payment form
        // and any cancel all use one id.
        ORDER_ID = randomString(4);
        Log.e("ORDER_ID", ORDER_ID);

        Call<ResponseBody> call;
        if (!method.equals("gps")) {
            call = service.addOrderTemp(MainActivity.myToken, MainActivity.userId, productString, custs, method,
                    now, scheduled, date, time, addressId, branchId, total,
                    String.valueOf(System.currentTimeMillis() / 1000L), "android",
                    thebell, thecash, thecredit, thechange, changeval,
                    "", "", "", "", "",
                    lang, card, MainActivity.couponVal, "0", thecutl, thecall, ORDER_ID, voucherCode, thebread);
        } else {
            method = "delivery";
            call = service.addOrderTemp(MainActivity.myToken, MainActivity.userId, productString, custs, method,
                    now, scheduled, date, time, addressId, branchId, total,
                    String.valueOf(System.currentTimeMillis() / 1000L), "android",
                    thebell, thecash, thecredit, thechange, changeval,
                    DeliverToGPSActivity.lng,
                    DeliverToGPSActivity.lat,
                    DeliverToGPSActivity.bldg,
                    DeliverToGPSActivity.flr,
                    DeliverToGPSActivity.apart,
                    lang, card, MainActivity.couponVal, "0", thecutl, thecall, ORDER_ID, voucherCode, thebread);
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    String data = response.body().string();
                    Log.e("MyResponse: ", data);
                    if (data.equals("error")) {
                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        MainActivity.poplang[26],
                                        Toast.LENGTH_LONG).show();
                        productString = "";
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    } else if (data.equals("closeddelivery")) {

                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        MainActivity.poplang[42],
                                        Toast.LENGTH_LONG).show();
                        productString = "";
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    } else if (data.equals("closedbranch")) {

                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        MainActivity.poplang[43],
                                        Toast.LENGTH_LONG).show();
                        productString = "";
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    } else if (data.contains("closedapp")) {
                        String closedMsg = data.replace("closedapp", "");
                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        closedMsg,
                                        Toast.LENGTH_LONG).show();
                        productString = "";
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                    else {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        // Email split as in payCard; these are the same parts that payCard later
                        // puts in the return URL.
                        String emailHalf = MainActivity.userEmail.split("@")[0];
                        String other = MainActivity.userEmail.split("@")[1];
                        String otherHalf = other.split("\\.")[0];

                        Retrofit retrofitHash = new Retrofit.Builder()
                                .baseUrl("https://api.shop.example/store/")
                                .addConverterFactory(GsonConverterFactory.create())
                                .build();

                        service = retrofitHash.create(ZWZService.class);
                        // Minor units again: 45.5 gives 4550, the same amount payCard places in
                        // the return URL.
                        int amount = (int) (total*100);
                        Log.e("GET_SIGN", amount + " " + MainActivity.userId + " " + ORDER_ID + " " + emailHalf + " " +otherHalf);
                        Call<ResponseBody> sigCall = service.getSignature(amount + "",
                                MainActivity.userId +"",
                                ORDER_ID,
                                emailHalf,
                                otherHalf);
                        sigCall.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.body() == null) {
                                    onFailure(call, new HttpException(response));
                                    return;
                                }

                                mysig = "";

                                try {
                                    mysig = response.body().string().trim();
                                    Log.e("Response_Signature", mysig);
                                    txtPrice.setText(formatNumber(total) + " AED");
                                    // With useCard 1 the saved-card layout (CVV only) is shown;
                                    // otherwise the full card form.
                                    if(MainActivity.useCard == 1) {
                                        txtSavedPrice.setText(formatNumber(total) + " AED");
                                        savedLayout.setVisibility(View.VISIBLE);
                                    }
                                    else{
                                        txtPrice.setText(formatNumber(total) + " AED");
                                        webLayout.setVisibility(View.VISIBLE);
                                    }
                                    } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Cleared after any reply that had a body.
                productString = "";
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                Log.e("Failed", "" + t.getMessage());
                Toast.makeText(getApplicationContext(), MainActivity.poplang[26], Toast.LENGTH_LONG).show();
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    /**
     * Rebuilds subtotal, total and the labels from the cart. Free items: for each category with
     * offer 1, the cart is expanded to one entry per unit priced with its customizations, sorted
     * cheapest first, and the cheaper half, rounded down, is free. With offer_flag 1 the same runs
     * over offer-coupon categories. The coupon is then applied by couponType, and the delivery
     * charge is added unless waived.
     */
    public void updateTotal() {

        total = 0.00;
        subtotal = 0.0;
        double toremoved = 0.0;
        if (MainActivity.cart.getCart().size() != 0) {

            ArrayList<Product> offersArrayList = new ArrayList<>();
            for (int j = 0; j < MainActivity.catsList.size(); j++) {
                // Units of this category only; a product with quantity 3 is added three times,
                // each time with the same setMyprice value.
                ArrayList<Product> tempProductsArrayList = new ArrayList<>();
                for (Product pP : MainActivity.cart.getCart()) {
                    int productCatId = Integer.parseInt(pP.getCid());

                    Category currCat = MainActivity.catsList.get(j);
                    if (currCat.getCatId() == productCatId) {
                        if ((Integer.parseInt(currCat.getOffer())) == 1) {
                            Log.e("PRO_CAT", pP.getName() + " " + pP.getCid());

                            for (int i = 0; i < pP.getQuantity(); i++) {

                                double thistotal = Double.parseDouble(pP.getPrice());
                                if (pP.getCustomizationArrayList() != null) {
                                    for (Customization c : pP.getCustomizationArrayList()) {
                                        if (c.price != null) {
                                            thistotal += Double.parseDouble(c.price);
                                        }
                                    }
                                }
                                pP.setMyprice(thistotal);

                                tempProductsArrayList.add(pP);
                            }
                        }
                    }
                }

                // Sorting by price descending and then reversing leaves the cheapest first.
                Collections.sort(tempProductsArrayList, new Comparator<Product>() {
                    @Override
                    public int compare(Product p1, Product p2) {
                        return Double.compare(p2.getMyprice(), p1.getMyprice());
                    }
                });

                Collections.reverse(tempProductsArrayList);
                // Half the units, rounded down, are free, taken from the cheap end: prices 10, 12,
                // 15 free 10; prices 8, 9, 20, 25 free 8 + 9 = 17. A single unit gets nothing.
                if (tempProductsArrayList.size() > 1) {
                    int freeCount = tempProductsArrayList.size() / 2;
                    Log.e("REST_TO_REMOVE", freeCount + "");


                    for (int x = 0; x < freeCount; x++) {

                        offersArrayList.add(tempProductsArrayList.get(x));

                    }
                }
                Log.e("TEMPS_SIZE", tempProductsArrayList.size() + "");
            }
            Product tempProduct;
            toremoved = 0.00;
            // toremoved is the combined price of the free units across all categories.
            for (int a = 0; a < offersArrayList.size(); a++) {
                tempProduct = offersArrayList.get(a);
                toremoved += tempProduct.getMyprice();
                Log.e("Product", tempProduct.getName() + " " + tempProduct.getPrice());
            }

            offersArrayList = new ArrayList<>();
            // Second pass for a "2for1" voucher: the same rule over categories whose
            // getOffercoupon is 1, adding its free units to toremoved.
            if(offer_flag == 1){
                for (int j = 0; j < MainActivity.catsList.size(); j++) {
                    ArrayList<Product> tempProductsArrayList = new ArrayList<>();
                    for (Product pP : MainActivity.cart.getCart()) {
                        int productCatId = Integer.parseInt(pP.getCid());

                        Category currCat = MainActivity.catsList.get(j);
                        if (currCat.getCatId() == productCatId) {
                            if ((Integer.parseInt(currCat.getOffercoupon())) == 1) {
                                Log.e("PRO_CAT", pP.getName() + " " + pP.getCid());

                                for (int i = 0; i < pP.getQuantity(); i++) {

                                    double thistotal = Double.parseDouble(pP.getPrice());
                                    if (pP.getCustomizationArrayList() != null) {
                                        for (Customization c : pP.getCustomizationArrayList()) {
                                            if (c.price != null) {
                                                thistotal += Double.parseDouble(c.price);
                                            }
                                        }
                                    }
                                    pP.setMyprice(thistotal);

                                    tempProductsArrayList.add(pP);
                                }
                            }
                        }
                    }

                    Collections.sort(tempProductsArrayList, new Comparator<Product>() {
                        @Override
                        public int compare(Product p1, Product p2) {
                            return Double.compare(p2.getMyprice(), p1.getMyprice());
                        }
                    });

                    Collections.reverse(tempProductsArrayList);
                    if (tempProductsArrayList.size() > 1) {
                        int freeCount = tempProductsArrayList.size() / 2;
                        Log.e("REST_TO_REMOVE", freeCount + "");

                        for (int x = 0; x < freeCount; x++) {

                            offersArrayList.add(tempProductsArrayList.get(x));

                        }
                    }
                    Log.e("TEMPS_SIZE", tempProductsArrayList.size() + "");
                }
                for (int a = 0; a < offersArrayList.size(); a++) {
                    tempProduct = offersArrayList.get(a);
                    toremoved += tempProduct.getMyprice();
                    Log.e("Product", tempProduct.getName() + " " + tempProduct.getPrice());
                }
            }

            // Adds price and priced customizations, times quantity, to subtotal and total; toskip
            // is one unit's full price.
            for (int i = 0; i < MainActivity.cart.getCart().size(); i++) {
                Product current = MainActivity.cart.getCart().get(i);
                double toskip = Double.parseDouble(current.getPrice());
                subtotal += (Double.parseDouble(current.getPrice()) * current.getQuantity());
                total += Double.parseDouble(current.getPrice()) * current.getQuantity();
                if (current.getCustomizationArrayList() != null) {


                    for (Customization c : current.getCustomizationArrayList()) {
                        if (c.price != null) {
                            subtotal += (Double.parseDouble(c.price) * current.getQuantity());
                            total += (Double.parseDouble(c.price) * current.getQuantity());
                            toskip += Double.parseDouble(c.price);
                        }
                    }
                }

                // A product whose unit price with customizations is exactly 0 is dropped from the
                // shared cart unless its category id is "100"; i-- keeps the loop on the element
                // that moved into this index.
                if (toskip == 0.00) {
                    if (!current.getCid().equals("100")) {
                        ArrayList<Product> temp = MainActivity.cart.getCart();
                        temp.remove(i--);
                        MainActivity.cart.setCart(temp);
                    }
                }
            }
            // For example a cart of 100 with 17 in free units gives 83 before coupons.
            total -= toremoved;

        }

        if (method.equals("delivery")) {
            method = "delivery";
            deliveryFeeTV.setText(MainActivity.deliveryCharge + " AED");
        } else if (method.equals("gps")) {
            method = "gps";
            deliveryFeeTV.setText(MainActivity.deliveryCharge + " AED");
        } else {
            deliveryFeeTV.setText("0 AED");
        }

        subtotalTV.setText(formatNumber(subtotal) + " AED");
        // Coupons apply after free items and before delivery. A "value" coupon of 10 on 83 leaves
        // 73; a "percent" coupon of 10 on 83 takes 8.3, leaving 74.7. A delivery charge of 5 then
        // gives 79.7, unless the coupon type is "delivery", which shows a zero fee and adds
        // nothing.
        if(couponType.equals("value")) {
            discountVal = MainActivity.couponVal;
            total = total - MainActivity.couponVal;
        }
        else if(couponType.equals("percent")) {
            discountVal = (total * MainActivity.couponVal) / 100;
            total = total - discountVal;
        }
        if(couponType.equals("delivery"))
            deliveryFeeTV.setText("0 AED");
        else if (method.equals("gps") || method.equals("delivery")) {
            total = total + MainActivity.deliveryCharge;
        }
        totalTV.setText(formatNumber(total) + " AED");

        // The discount label shows the coupon plus the free items, for example 8.3 + 17 = 25.3.
        if (toremoved > 0.00) {
            discountTV.setText(formatNumber(discountVal + toremoved) + " AED");
        } else {
            discountTV.setText(formatNumber(discountVal) + " AED");
        }


    }

    /**
     * Card-number lengths at which a space belongs: after 4, 8 and 12 digits plus the spaces
     * already inserted, so lengths 4, 9 and 14.
     */
    private boolean isAtSpaceDelimiter(int count) {
        if (count == 4 || count == 9 || count == 14) {
            return true;
        }
        return false;
    }

    /**
     * When appending, true if the text did not shrink and now sits at a delimiter length; when
     * stripping, true if it shrank to a delimiter length; otherwise false.
     */
    private boolean shouldIncrementOrDecrement(int count, boolean cIncrementing) {
        if (cIncrementing) {
            if (prevCount > count) {
                return false;
            }
            if (isAtSpaceDelimiter(count)) {
                return true;
            }
        } else {
            if (prevCount <= count) {
                return false;
            }
            if (isAtSpaceDelimiter(count)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The expiry needs its "/" only after the two-digit month.
     */
    private boolean isAtSpaceDelimiterDate(int count) {
        if (count == 2) {
            return true;
        }
        return false;
    }

    /**
     * setText re-enters the number watcher; setSelection puts the cursor at the end so typing
     * continues after the inserted space.
     */
    private void appendOrStrip(String initial, boolean append) {
        StringBuilder sb = new StringBuilder(initial);
        if (append) {
            sb.append(" ");
        } else {
            sb.setLength(sb.length() - 1);
        }

        txtCardNumber.setText(sb.toString());
        txtCardNumber.setSelection(sb.length());
    }

    /**
     * Same direction test as shouldIncrementOrDecrement, against prevCountDate and the single
     * delimiter length 2.
     */
    private boolean shouldIncrementOrDecrementDate(int count, boolean cIncrementing) {
        if (cIncrementing) {
            if (prevCountDate > count) {
                return false;
            }
            if (isAtSpaceDelimiterDate(count)) {
                return true;
            }
        } else {
            if (prevCountDate <= count) {
                return false;
            }
            if (isAtSpaceDelimiterDate(count)) {
                return true;
            }
        }
        return false;
    }

    /**
     * setText re-enters the expiry watcher, and the cursor is moved to the end after the "/" is
     * added or removed.
     */
    private void appendOrStripDate(String initial, boolean append) {
        StringBuilder sb = new StringBuilder(initial);
        if (append) {
            sb.append("/");
        } else {
            sb.setLength(sb.length() - 1);
        }

        txtExpiry.setText(sb.toString());
        txtExpiry.setSelection(sb.length());
    }

    /**
     * English grouping and at most two decimals, with NumberFormat's default half-even rounding:
     * 1234.567 gives "1,234.57", 5.0 gives "5" and 0.125 gives "0.12".
     */
    public static String formatNumber(double ini) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(2);
        return numberFormat.format(ini);
    }

    /**
     * Two-character prefix patterns in the same order as imageArray, so indexes 0 to 3 select the
     * four brand icons.
     */
    public static ArrayList<String> listOfPattern() {
        ArrayList<String> ccList = new ArrayList<String>();

        // Visa ^4
        String ptVisa = "^4[0-9]$";
        ccList.add(ptVisa);

        // MasterCard ^5
        String ptMastercard = "^5[1-5]$";
        ccList.add(ptMastercard);

        // Discover ^6
        String ptDiscovery = "^6[05]$";
        ccList.add(ptDiscovery);

        // American Express ^3
        String ptAE = "^3[47]$";
        ccList.add(ptAE);

        return ccList;
    }


    /**
     * Hides the keyboard for the focused view's window; when no view has focus getCurrentFocus
     * returns null and this throws, so callers catch exceptions.
     */
    public static void hideKeyboardwithoutPopulate(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Same unit count as the badge in onCreate, for callers that change the cart.
     */
    public void updateCart() {

        if (cartSize != null) {
            if (MainActivity.cart.getCart().size() == 0) {
                cartSize.setText(" ");
            } else {
                Integer count = 0;
                for (Product c : MainActivity.cart.getCart()) {
                    count = count + c.getQuantity();
                }
                cartSize.setText(count.toString());
            }
        }
    }

    /**
     * Shows total plus one unit's price without changing total; the double is printed unformatted,
     * so 20.0 plus "5.5" shows "25.5 AED".
     */
    public void addQuantity(Product product) {

        double thetotal = total + Double.parseDouble(product.getPrice());
        totalTV.setText(thetotal + " AED");


    }

    /**
     * Shows total minus one unit's price without changing total, unformatted as in addQuantity.
     */
    public void minusQuantity(Product product) {
        double thetotal = total - Double.parseDouble(product.getPrice());
        totalTV.setText(thetotal + " AED");


    }

    /**
     * toggleSoftInput flips the keyboard's visibility; the flags passed depend on whether the
     * manager reports an active input.
     */
    public void toggleKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Asks the server to cancel the temporary order for the current ORDER_ID. It is a static
     * nested class, so it reads only static state; the reply is logged and not used.
     */
    private static class cancelOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {


                URL url = new URL("https://api.shop.example/store/" +
                        "index.php?option=com_helloworld&view=zwz" +
                        "&format=raw&layout=mcancelorder&tempid=" + ORDER_ID);

                URLConnection conn = url.openConnection();

                // setDoOutput(true) makes the connection send a POST, here with an empty body,
                // before the reply is read.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write("");
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // Read Server Response
                String line;
                // Lines are joined without separators, so a multi-line reply becomes one string.
                while ((line = reader.readLine()) != null) {

                    // Append server response in string
                    result += line;

                }
                Log.e("App", "Line: " + result);
                wr.close();
                reader.close();


            } catch (Exception e) {
                // Any network or I/O failure prints the trace and leaves result as "".
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Fetches the VAT notice while a progress dialog is shown. The reply "english,arabic" is split
     * on the comma, and the part for the current language goes into lblVat. Replies of five
     * characters or fewer are ignored, and "error" shows an alert.
     */
    private class vatOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // progress is a single field shared by every task and payment step; each new dialog
            // replaces the reference, so a later dismiss acts on the most recent dialog.
            progress = ProgressDialog.show(OrderActivity.this, MainActivity.appName, "",
                    true);
            progress.setContentView(R.layout.progress_bar);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {


                URL url = new URL("https://api.shop.example/store/index.php?option=com_helloworld&view=zwz&format=raw&layout=mgetvat");

                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write("");
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // Read Server Response
                String line;
                while ((line = reader.readLine()) != null) {

                    // Append server response in string
                    result += line;

                }
                Log.e("App", "Line: " + result);
                wr.close();
                reader.close();


            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            progress.dismiss();



            if (result.equals("error")) {

                AlertDialog alertDialog = new AlertDialog.Builder(OrderActivity.this).create();
                alertDialog.setTitle(MainActivity.appName);
                alertDialog.setMessage("Unknown Error.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();

            } else {
                if (result.length() > 5) {
                    String[] vat = result.split(",");
                    if(MainActivity.mylang.equals("ar")){
                        lblVat.setText(vat[1]);
                    }
                    else{
                        lblVat.setText(vat[0]);
                    }
                }
            }
        }

    }

    /**
     * Deletes the user's saved card. On success it clears useCard and saveCard, hides both card
     * rows and runs getCardOperation again.
     */
    private class deleteOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(OrderActivity.this, MainActivity.appName, "",
                    true);
            progress.setContentView(R.layout.progress_bar);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {


                URL url = new URL("https://api.shop.example/store/" +
                        "index.php?option=com_helloworld&view=zwz" +
                        "&format=raw&layout=deletecard&uid=" + MainActivity.userId);

                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write("");
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // Read Server Response
                String line;
                while ((line = reader.readLine()) != null) {

                    // Append server response in string
                    result += line;

                }
                Log.e("App", "Line: " + result);
                wr.close();
                reader.close();


            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {

            progress.dismiss();
            if (result.equals("error")) {

                AlertDialog alertDialog = new AlertDialog.Builder(OrderActivity.this).create();
                alertDialog.setTitle(MainActivity.appName);
                alertDialog.setMessage("Unknown Error.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();

            } else {
                MainActivity.useCard = 0;
                MainActivity.saveCard = 0;

                useView.setVisibility(View.GONE);
                saveView.setVisibility(View.GONE);
                new getCardOperation().execute();
            }

        }
    }

    /**
     * Fetches the saved card as "card,token". A reply over five characters stores both in
     * MainActivity and shows the use-saved-card row, preselected, with the card's last six
     * characters. A shorter reply means no saved card, and "error" shows an alert.
     */
    private class getCardOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(OrderActivity.this, MainActivity.appName, "",
                    true);
            progress.setContentView(R.layout.progress_bar);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {


                URL url = new URL("https://api.shop.example/store/" +
                        "index.php?option=com_helloworld&view=zwz" +
                        "&format=raw&layout=getcard&uid=" + MainActivity.userId);

                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write("");
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // Read Server Response
                String line;
                while ((line = reader.readLine()) != null) {

                    // Append server response in string
                    result += line;

                }
                Log.e("App", "Line: " + result);
                wr.close();
                reader.close();


            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {

            progress.dismiss();

            if (result.equals("error")) {

                AlertDialog alertDialog = new AlertDialog.Builder(OrderActivity.this).create();
                alertDialog.setTitle(MainActivity.appName);
                alertDialog.setMessage("Unknown Error.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();


            } else {
                if (result.length() > 5) {
                    String[] card = result.split(",");
                    // The token goes to tranid, which is sent as token_name for saved-card
                    // payments.
                    MainActivity.tranid = card[1];
                    MainActivity.card = card[0];
                    if(MainActivity.mylang.equals("ar")){
                        // Only the last six characters are shown: a card value "1234567890"
                        // displays "567890".
                        lblUse.setText("استخدم البطاقة المحفوظة  "
                                + MainActivity.card
                                .substring(
                                        MainActivity.card
                                                .length() - 6,
                                        MainActivity.card.length()));
                    }
                    else{
                        lblUse.setText("Use Saved Card  "
                                + MainActivity.card
                                .substring(
                                        MainActivity.card
                                                .length() - 6,
                                        MainActivity.card.length()));
                    }
                    useView.setVisibility(View.VISIBLE);
                    lblUse.setTextColor(Color.parseColor(MainActivity.blackColor));
                    radioUse.setTextColor(Color.parseColor(MainActivity.radioOnColor));
                    radioUse.setText("\uf058");

                    lblNew.setTextColor(Color.parseColor(MainActivity.greyColor));
                    radioNew.setTextColor(Color.parseColor(MainActivity.radioOffColor));
                    radioNew.setText("\uf111");
                    MainActivity.useCard = 1;
                    MainActivity.saveCard = 0;

                }
                else {
                    MainActivity.saveCard = 0;
                    MainActivity.useCard = 0;

                }

            }
        }
    }

    /**
     * Fetches the SDK token and stores the sdk_token field of the JSON reply. optString yields ""
     * when the key is missing, and a non-JSON reply is logged and leaves sdkToken unchanged.
     */
    private class getSdkToken extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {

                URL url = new URL("https://api.shop.example/store/" +
                        "index.php?option=com_helloworld&view=zwz" +
                        "&format=raw&layout=test&lang=en&devid=");


                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write("");
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // Read Server Response
                String line;
                while ((line = reader.readLine()) != null) {

                    // Append server response in string
                    result += line;

                }
                Log.e("App", "Line: " + result);
                wr.close();
                reader.close();


            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {

            Log.e("App", "Ret= " + result);
            if (result.equals("error")) {

                AlertDialog alertDialog = new AlertDialog.Builder(OrderActivity.this).create();
                alertDialog.setTitle(MainActivity.appName);
                alertDialog.setMessage("Unknown Error.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();

            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    sdkToken = jsonObject.optString("sdk_token");
                    Log.e("TOKEN", sdkToken);
                } catch (Exception e) {
                    Log.e("TOKEN", e.toString());
                }

            }
        }
    }

    /**
     * Stores the card and token from the latest payment on the server; on success it clears
     * useCard and saveCard.
     */
    private class saveOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {


                URL url = new URL("https://api.shop.example/store/" +
                        "index.php?option=com_helloworld&view=zwz" +
                        "&format=raw&layout=savecard&uid=" + MainActivity.userId +
                        "&num=" + MainActivity.tranid +
                        "&recid=" + MainActivity.card);

                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write("");
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // Read Server Response
                String line;
                while ((line = reader.readLine()) != null) {

                    // Append server response in string
                    result += line;

                }
                Log.e("App", "Line: " + result);
                wr.close();
                reader.close();


            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("error")) {

                AlertDialog alertDialog = new AlertDialog.Builder(OrderActivity.this).create();
                alertDialog.setTitle(MainActivity.appName);
                alertDialog.setMessage("Unknown Error.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();

            } else {
                MainActivity.useCard = 0;
                MainActivity.saveCard = 0;
            }

        }
    }

    /**
     * Fetches an encryption key using ACCESS_CODE and ORDER_ID. When the reply is non-empty and
     * contains no "ERROR", it encrypts the amount and currency parameters with that key into
     * encVal. The progress dialog stays up until onPostExecute.
     */
    private class RenderView extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Showing progress dialog
            super.onPreExecute();
            progress = ProgressDialog.show(OrderActivity.this, MainActivity.appName,
                    "", true, false);
            progress.setContentView(R.layout.progress_bar);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            List nameValuePairs = new ArrayList<BasicNameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("access_code", ACCESS_CODE));
            nameValuePairs.add(new BasicNameValuePair("order_id", ORDER_ID));
            // fetching rsa key.
            String getRSAQuery = sh.makeServiceCall(RSA_KEY_URL,
                    ServiceHandler.POST, nameValuePairs);
            System.out.println(getRSAQuery);
            if (!ServiceUtility.chkNull(getRSAQuery).equals("")
                    && ServiceUtility.chkNull(getRSAQuery).toString()
                    .indexOf("ERROR") == -1) {
                StringBuffer params = new StringBuffer("");
                // The raw double total is used here, not minor units.
                params.append(ServiceUtility.addToPostParams(AMOUNT, "" + total));
                params.append(ServiceUtility.addToPostParams("currency", CURRENCY));

                String postParamString = params.substring(0,
                        params.length() - 1);
                encVal = RSAUtility.encrypt(postParamString, getRSAQuery);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            progress.dismiss();
            Log.e("ENC", encVal + "");
        }

    }

}
