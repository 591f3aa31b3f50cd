/*
 * Stands in for the printer maker's command library (com.gprinter.command), which is not on Maven
 * Central: only the ENABLE switch that TscCommandUtil uses.
 */
package com.gprinter.command;

public class EscCommand {

	public enum ENABLE {
		OFF("OFF"), ON("ON");

		private final String value;

		ENABLE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
