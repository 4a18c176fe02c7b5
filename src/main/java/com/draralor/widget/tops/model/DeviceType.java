/*
 * Device classes told apart: phone, two tablet sizes, or unknown.
 */
package com.draralor.widget.tops.model;

public enum DeviceType {
	Phone,
	Tablet7,
	Tablet10,
	Unknown,
}
