/*
 * Immutable holder for one queued request: a command code, a register number and a value, read
 * through getters.
 */
package com.mivivio.mivivio_mobile;

public class Comm_command {
	
	private int command;
	private int reg;
	private int val;
	
	public Comm_command(int command , int reg , int val) {
		this.command = command;
		this.reg = reg;
		this.val = val;
	}
	
	public int get_command() {
		return command;
	}
	
	public int get_reg() {
		return reg;
	}

	public int get_val() {
		return val;
	}
}
