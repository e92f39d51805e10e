/*
 * Mutable pair of string key and value. It can be built empty and filled through setters, or built
 * with both values at once.
 */
package c.j.a.model;

public class KeyValue {

	String key;
	String value;

	public KeyValue() {

	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setPosition(int i) {
		
	}
	
}
