/*
 * Per-step controls that CarSim.simStep reads on each call.
 */
package com.torberex.mobile.motorsim;

public class CarSimInput{
	
	public double deltaTime;
	public double throttleValue;
	public double brakeValue;
	/**
	 * -1 requests a downshift and 1 an upshift.
	 */
	public int shiftValue;
	public int autoShift;
}
