// Stand-in for org.ksoap2.serialization.SoapObject of the ksoap2 library: an element with named
// properties in order (a request's parameters, or an answer element's children).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String namespace;
	final String name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public Object getProperty(String name) {
		int index = names.indexOf(name);
		if (index < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(index);
	}

	public int getPropertyCount() {
		return values.size();
	}

	public String getPropertyAsString(String name) {
		return getProperty(name).toString();
	}

	public String getPropertySafelyAsString(String name) {
		int index = names.indexOf(name);
		Object value = index < 0 ? null : values.get(index);
		return value == null ? "" : value.toString();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(name).append('{');
		for (int i = 0; i < names.size(); i++)
			buf.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		return buf.append('}').toString();
	}
}
