/*
 * Holds one transaction as a Serializable set of fields that screens fill from server data and
 * pass on as an intent extra. Numbers live in int, long and boolean fields. Every String setter
 * turns null into "", so the text getters never return null. Several getters and setters are
 * second names over one field, for the different screens that read it. Billing details are kept as
 * JSON text and parsed again on each read, while the shipping addresses and courier are held by
 * reference and may be null.
 */
package app.config;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;

/**
 * One transaction: a purchase (list row and details screen), a buyer row of a product, or a
 * send-money entry of the balance history. Every text field is "" until set. Serializable,
 * because it travels as an intent extra.
 */
public class Transaction implements Serializable {
    /**
     * A fixed id keeps serialized copies readable while fields change compatibly; without it, Java
     * computes an id from the class shape, and any change would make old copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private int providerId;
    private int voucherId;
    private int quantity;
    /**
     * Amount and fee are whole numbers; a long can exceed the int limit of 2,147,483,647, which
     * the int fields such as quantity cannot.
     */
    private long amount;
    private long fee;
    /**
     * Read back through isMember and written through setIsUser.
     */
    private boolean isUser;
    private String pdfUrl = "";
    private String helpUrl = "";
    private String image = "";
    /**
     * The product id is a String, while the provider and voucher ids are ints, the same as in
     * Voucher.
     */
    private String productId = "";
    private String productName = "";
    private String providerName = "";
    private String voucherName = "";
    /**
     * Weight is text here, unlike Voucher's int weight in grams.
     */
    private String weight = "";
    private String paymentId = "";
    /**
     * The logo reference is held as given; no url is resolved here.
     */
    private String paymentLogo = "";
    private String paymentName = "";
    /**
     * The purchase target; getDestination returns this same field.
     */
    private String customerId = "";
    /**
     * Also returned by getPhoneNumber.
     */
    private String phone = "";
    /**
     * The text amounts (originalAmount, priceText, amountStr and feeStr) are held as given;
     * nothing here derives them from amount or fee, so the two forms can differ.
     */
    private String originalAmount = "";
    private String priceText = "";
    private String date = "";
    private String status = "";
    private String serialNumber = "";
    private String statusInfo = "";
    /**
     * Held as text; nothing here compares it with the clock or sets expired from it.
     */
    private String expiredTime = "";
    private String awbNumber = "";
    private String deliveryStatus = "";
    /**
     * Also read by getUserName, for buyer rows.
     */
    private String name = "";
    private String amountStr = "";
    /**
     * The bank and account fields hold the send-money details and stay "" for a purchase unless a
     * caller sets them.
     */
    private String bankCode = "";
    private String bankName = "";
    private String branchCode = "";
    private String branchCity = "";
    private String accountNumber = "";
    private String accountName = "";
    private String feeStr = "";
    /**
     * Plain text, not a Receipt object; nothing here converts one into the other.
     */
    private String receipt = "";
    /**
     * A second time string beside date; neither is derived from the other.
     */
    private String shortTime = "";
    /**
     * The status flags are separate booleans and nothing here keeps them exclusive, so a caller
     * that sets one must clear any others it does not want, and readers choose the order in which
     * they test them.
     */
    private boolean reOrder;
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;
    private boolean cancel;
    /** Kept as JSON text: JSONArray is not Serializable. */
    private String billingDetails;
    /**
     * Held by reference, so writing this object also writes these; a non-null value whose type is
     * not Serializable makes writing fail with NotSerializableException.
     */
    private Address shippingFrom;
    private Address shippingTo;
    private Courier courier;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        // Stored as given; the voucher's minimum and maximum quantity are not checked here.
        this.quantity = quantity;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        // Any value is accepted, including zero or a negative one.
        this.amount = amount;
    }

    public long getFee() {
        return fee;
    }

    public void setFee(long fee) {
        this.fee = fee;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        // Null becomes "" here and in every other String setter, so text fields keep the "" rule
        // after they are set as well as before.
        this.pdfUrl = pdfUrl == null ? "" : pdfUrl;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl == null ? "" : helpUrl;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image == null ? "" : image;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId == null ? "" : productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName == null ? "" : productName;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName == null ? "" : providerName;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName == null ? "" : voucherName;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight == null ? "" : weight;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId == null ? "" : paymentId;
    }

    public String getPaymentLogo() {
        return paymentLogo;
    }

    public void setPaymentLogo(String paymentLogo) {
        this.paymentLogo = paymentLogo == null ? "" : paymentLogo;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName == null ? "" : paymentName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId == null ? "" : customerId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone == null ? "" : phone;
    }

    public String getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount == null ? "" : originalAmount;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText == null ? "" : priceText;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date == null ? "" : date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status == null ? "" : status;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber == null ? "" : serialNumber;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo == null ? "" : statusInfo;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime == null ? "" : expiredTime;
    }

    public String getAwbNumber() {
        return awbNumber;
    }

    public void setAwbNumber(String awbNumber) {
        this.awbNumber = awbNumber == null ? "" : awbNumber;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus == null ? "" : deliveryStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getAmountStr() {
        return amountStr;
    }

    public void setAmountStr(String amountStr) {
        this.amountStr = amountStr == null ? "" : amountStr;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode == null ? "" : bankCode;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName == null ? "" : bankName;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode == null ? "" : branchCode;
    }

    public String getBranchCity() {
        return branchCity;
    }

    public void setBranchCity(String branchCity) {
        this.branchCity = branchCity == null ? "" : branchCity;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber == null ? "" : accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName == null ? "" : accountName;
    }

    public String getFeeStr() {
        return feeStr;
    }

    public void setFeeStr(String feeStr) {
        this.feeStr = feeStr == null ? "" : feeStr;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt == null ? "" : receipt;
    }

    public String getShortTime() {
        return shortTime;
    }

    public void setShortTime(String shortTime) {
        this.shortTime = shortTime == null ? "" : shortTime;
    }

    public boolean isReOrder() {
        return reOrder;
    }

    public void setReOrder(boolean reOrder) {
        this.reOrder = reOrder;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    public boolean isRefund() {
        return refund;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Buyer rows: true for a signed-in member, false for a guest. */
    public boolean isMember() {
        return isUser;
    }

    /**
     * The only writer of isUser; isMember is its reader.
     */
    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public String getUserName() {
        // Reads the same field as getName, so setName changes both.
        return name;
    }

    public String getPhoneNumber() {
        return phone;
    }

    /** The customer id the purchase was sent to ("" when none). */
    public String getDestination() {
        return customerId;
    }

    public String getProvider() {
        return providerName;
    }

    public void setProvider(String provider) {
        // Delegates to setProviderName so the null-to-"" rule lives in one place; setVoucher and
        // setPriceStr do the same for their fields.
        setProviderName(provider);
    }

    public String getVoucher() {
        return voucherName;
    }

    public void setVoucher(String voucher) {
        setVoucherName(voucher);
    }

    public String getPriceStr() {
        return priceText;
    }

    public void setPriceStr(String priceStr) {
        setPriceText(priceStr);
    }

    /** The billing details array, or null when the server sent none. */
    public JSONArray getBillingDetails() {
        // Each call parses the stored text again, so every caller gets a new array of its own and
        // changing it leaves this transaction unchanged; for example, stored text [{"a":1}] yields
        // a fresh one-element array on each call.
        if (billingDetails == null) return null;
        try {
            return new JSONArray(billingDetails);
        } catch (JSONException e) {
            // Text that fails to parse is returned as null, the same as absent details, so callers
            // show nothing.
            return null;
        }
    }

    public void setBillingDetails(JSONArray billingDetails) {
        // The array is kept as its JSON text through toString, and null stays null, unlike the
        // String fields, so getBillingDetails can tell "none sent" from an empty array [].
        this.billingDetails = billingDetails == null ? null : billingDetails.toString();
    }

    /** The shipping origin; null when the transaction has no shipping. */
    public Address getShippingFrom() {
        return shippingFrom;
    }

    public void setShippingFrom(Address shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    public Address getShippingTo() {
        return shippingTo;
    }

    public void setShippingTo(Address shippingTo) {
        // As with shippingFrom, null means there is no shipping address.
        this.shippingTo = shippingTo;
    }

    public Courier getCourier() {
        return courier;
    }

    public void setCourier(Courier courier) {
        // Nothing here requires the courier and the two shipping addresses to be set together.
        this.courier = courier;
    }
}
