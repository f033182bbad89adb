/*
 * Outcome that background tasks pass to their listeners: failure or success.
 */
package com.quamedor.onedollar.enums;

public enum AsynTaskStyle {
	ERROR, SUCCESS
}
