package com.torberex.mobile.motorsim;

//State updated at the stepping function
public class CarSimOutput {
	
	/**
	 * Copied from the simulator every step; state holds a CarSim STATE_ value.
	 */
	public double s;
	public double vel;
	public double RPM;
	public int nGear;
	public int state;
	/**
	 * True only on the step where a shift began.
	 */
	public boolean mBShift;
	
}
