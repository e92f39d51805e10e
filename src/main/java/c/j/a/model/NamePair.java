/*
 * Mutable pair of string key and value, built empty for later setters or with both values given to
 * the constructor.
 */
package c.j.a.model;

public class NamePair {
	String key;
	String value;

	public NamePair() {

	}
	
	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public NamePair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
