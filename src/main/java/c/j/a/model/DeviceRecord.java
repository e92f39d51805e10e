/*
 * Holds a code, name and label set once in the constructor, which takes name before label; only
 * getters are exposed.
 */
package c.j.a.model;

public class DeviceRecord {
	int code;
	String label ;
	String name;

	public DeviceRecord(int code, String name, String label) {
		this .code = code;
		this.name = name;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
