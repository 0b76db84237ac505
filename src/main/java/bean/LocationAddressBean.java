/*
 * Holds five string properties of a location record (shopnums, lng, lat, datacontent,
 * dataaddress), each with its own getter and setter, and keeps the coordinates as text rather than
 * numbers.
 */
package bean;

public class LocationAddressBean {

	 private String shopnums;
	 /**
	  * Longitude is stored as text, so this class does no parsing or range checking.
	  */
	 private String lng;
	 private String datacontent;
	 private String lat;
	 private String dataaddress;
	 
	 
	public String getShopnums() {
		return shopnums;
	}
	public void setShopnums(String shopnums) {
		this.shopnums = shopnums;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public String getDatacontent() {
		return datacontent;
	}
	public void setDatacontent(String datacontent) {
		this.datacontent = datacontent;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getDataaddress() {
		return dataaddress;
	}
	public void setDataaddress(String dataaddress) {
		this.dataaddress = dataaddress;
	}
	@Override
	public String toString() {
		return "LocationAddressBean [shopnums=" + shopnums + ", lng=" + lng
				+ ", datacontent=" + datacontent + ", lat=" + lat
				+ ", dataaddress=" + dataaddress + "]";
	}

}
