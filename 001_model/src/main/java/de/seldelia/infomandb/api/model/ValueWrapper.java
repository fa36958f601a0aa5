/*
 * Wraps one arbitrary value so JAXB can marshal it under a "result" root element, reading and
 * writing the field directly instead of through the accessors.
 */
package de.seldelia.infomandb.api.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class ValueWrapper {

	/**
	 * Typed as Object, so the marshalled element's content depends on the runtime type of whatever
	 * value is set.
	 */
	@XmlElement
	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
