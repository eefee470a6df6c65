/*
 * Plain mutable bean for one address, with a getter and a setter for each field and no validation.
 * Each numeric id sits beside its display name (provinceId with province, cityId with city), and
 * the class does not check that a pair matches.
 */
package app.config;

/**
 * A shipping address: a row of table shipping_address, or the origin and destination of a shipped
 * transaction.
 */
public class Address {
    /**
     * The int ids are 0 until set, because Java int fields default to zero.
     */
    private int id;
    private String name;
    private String phone;
    private int provinceId;
    private String province;
    private int cityId;
    private String city;
    /**
     * A String here, unlike City's int postal code, so leading zeros and any non-digit text are
     * kept as given.
     */
    private String postalCode;
    private String address;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
