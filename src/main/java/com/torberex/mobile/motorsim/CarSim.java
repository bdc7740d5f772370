package com.torberex.mobile.motorsim;

/**
 * Longitudinal car model stepped by simStep. The gear, clutch and shift phases are kept in mState.
 * Forces are in newtons, speed in m/s and distance in m. cs must be set before startSim, because
 * the drag and wheel values are derived from it there.
 */
public class CarSim 
{
	
	//Some parameters are fixed in program (not adjusted by user)
	//
	//In general the values are specific to every car
	//lets keep all the parameters here, until the streamlining
	//of this is ready
	
	//The engine can work in different ways :
	// A- Unclutched (some low RPM value ~800)
	//     a.1 - stable with some free running, zero torq
	//     a.2 - will start by positive torque
	//     a.3 - commands in? acceleration pedal, clucth (bottons)
	// B- Clutched (some low RPM value ~1)
	//    b.1 - will use all body inertia and engage for abrupt
	//          switching off (neutral shift)
	//    b.2 - controls acceleration of the body
	//    b.3 - commands - acceleration only
	
	//B - clutched
	double mEngineRetentionClucthed = 1;
	//A - unclutched
	double mEngineRetentionUnclutched = 350;
	/**
	 * Rotational inertia of the free engine. A small value makes the RPM react fast: full throttle
	 * at neutral RPM gives 500/0.05 = 10000 RPM/s, or +1000 RPM per 0.1 s step.
	 */
	double mEngineInertiaUnclutched = 0.05;
	//misc
	double mMaxFBrake = 20000;
	double mNeutralRPM = 800;
	
	private double mAcc;
	private double mVel;
	private double mS;
	private double mSimTime;
	private double mRotDistance;
	private double mRPM;
	private double mSpinsPerSec;
	private double mWheelRadius;
	private double mDragC;
	private double mEngineTorque;
	private double mShiftStartRPM;
	private double mAirDensity = 1.29;
	private double mShiftTime;
	
	//Return values
	private int mNGear;
	private boolean mBShift;
	
	//Internal state
	private int mNGearTo;
	/**
	 * The shift path is CLUTCHED -> SHIFT_OUT -> SHIFT_NONE -> SHIFT_IN -> CLUTCHED. The first
	 * start goes UNCLUTCHED -> SHIFT_START -> CLUTCHED.
	 */
	private int mState = STATE_UNCLUTCHED;
	static final int STATE_UNCLUTCHED = 0;
	static final int STATE_SHIFT_START = 1;
	static final int STATE_SHIFT_OUT = 2;
	static final int STATE_SHIFT_NONE = 3;
	static final int STATE_SHIFT_IN = 4;
	static final int STATE_CLUTCHED = 5;
	
	int mSpeedUnits = 0;
	
	CarSetting cs;
	UnitsTranslator mUnitsTranslator;
	
	CarSim(CarSetting car, int units){
		cs = car;
		mSpeedUnits = units;
		mUnitsTranslator = new UnitsTranslator();
		mUnitsTranslator.setSpeedUnits(mSpeedUnits);
		
	}
	
	void setCarSetting(CarSetting car){
		// The derived drag and wheel values are not recomputed here; call startSim to apply them.
		cs = car;		
	}
	
	void startSim(){
		//Make sure that the order is good
		// car -> RPM -> simulation initialization
		
		mState = STATE_UNCLUTCHED;
		
		mSimTime = 0;
		mNGear = 0;
		mS = 0;
		mVel = 0;
		mRPM = mNeutralRPM;
	    mShiftTime = 0;
	    mBShift = false;
	    
		// Aerodynamic constant 0.5*Cx*A*rho, so the drag force is mDragC*v^2.
		mDragC = 0.5 * cs.mCx * cs.mFrontalArea * mAirDensity;

		//Wheel calculation
		//	Notice that many times what you get is the wheel diameter
		// needed is the wheel radius	
		mWheelRadius = cs.mWheelA / 1000.f 
					 * (cs.mWheelB / 100.f) 
					 + cs.mWheelC * 0.0254 / 2;
		mRotDistance = 2.f * Math.PI * mWheelRadius;  
	}
	
	//Exact max speed, solving the problem
	double calcMaxVel_GEARS(){
		
		// Speed at max RPM in the top gear, with drag ignored. Example: 6000 RPM, ratio 0.8,
		// differential 4 gives 31.25 spins/s; with a 2 m circumference that is 62.5 m/s.
		double spinsPerSec = cs.mMaxRPM / (60 * cs.mGearRatios[cs.mMaxGear] 
									* cs.mDifferentialRatio);
		double vel = spinsPerSec * mRotDistance;
		return vel;
	}
	
	//An approximate max speed, a rough measurement based on simulation
	//
	double calcMaxVel_SIM(){

		// Restarts the simulation, so any running state is lost. It runs 1500 steps of 0.1 s (150
		// s) at full throttle with autoshift.
		CarSimInput vSI = new CarSimInput();
		CarSimOutput vSO = new CarSimOutput();		
		int nPoints = 1500;
		double maxVel = 0;
		
		startSim();
		
		vSI.deltaTime = 0.1;			
		vSI.throttleValue = 1;
		vSI.brakeValue = 0;
		vSI.shiftValue = 1;
		vSI.autoShift = 1;
		
		for(int i = 0; i < nPoints; i++){
					
			simStep(vSI,vSO);
			
			// The manual up request is sent on the first step only, because the first shift from
			// UNCLUTCHED needs it.
			vSI.shiftValue = 0;
			maxVel = Math.max(maxVel,vSO.vel);
		}
		
		return maxVel;
	}
	
	void simStep(CarSimInput vsIn, CarSimOutput vsOut){
		
		double startUpNeededTime = 1.f;
		mSimTime += vsIn.deltaTime;
				
		double fDrive = 0;		
		// Wheel spins derived from the previous step's velocity. All in-gear RPM values below use
		// it.
		mSpinsPerSec = mVel / mRotDistance;
		
		mBShift = false;

		//Clucth engaged/disengaged	
		switch(mState){

			case STATE_SHIFT_NONE:

				// No gear transmitting torq

				// Wait for the period
				if((mSimTime - mShiftTime) / cs.mShiftNeededTime * 3 - 1 >= 1){
				
					
					//Stay at neutral if the gear togo was 0
					if(mNGearTo>0)
						mState=STATE_SHIFT_IN;
					else
						mState = STATE_UNCLUTCHED;
					// The gear changes only here. SHIFT_OUT still uses the old gear ratio.
					mNGear = mNGearTo;
				}
				fDrive = 0;		
				
				break;
				
			case STATE_SHIFT_START:
				
				// Start gear
				
				double shiftRatio = 
						(mSimTime - mShiftTime) 
							/ startUpNeededTime ;
				
				if(shiftRatio >= 1)
					mState = STATE_CLUTCHED;	
				shiftRatio = Math.min(shiftRatio,1);
				
				// Torque is taken at the RPM of the previous step, before the blend below updates
				// it.
				mEngineTorque = getTorqEngine(mRPM);
				
				//optional RPM:
				double shiftTargetRPM = mSpinsPerSec * 60 // mRPM
						* cs.mGearRatios[mNGear] 
						* cs.mDifferentialRatio;
				
				// Blends linearly from the RPM at the shift request to the wheel-driven RPM over
				// startUpNeededTime.
				mRPM = mShiftStartRPM 
						+ (shiftTargetRPM 
								- mShiftStartRPM) * shiftRatio;
				
				//Drive
				fDrive = mEngineTorque * vsIn.throttleValue * cs.mGearRatios[mNGear] 
						* cs.mDifferentialRatio * cs.mTransmissionEff / mWheelRadius;
				
				break;
				
			case STATE_SHIFT_OUT:

				//Wait for the period
				shiftRatio = 
				(mSimTime - mShiftTime) 
					/ cs.mShiftNeededTime * 3 ;//while doing the shift
				// we want RPM to stay around mRPM
				// the shiftRatio is time dependent so
				// we take the torque to be 3 times
				// as this is the 3 switch steps consisting
				// one shift
				if(shiftRatio >= 1)
					mState = STATE_SHIFT_NONE;				
				shiftRatio = Math.min(shiftRatio,1);
				
				//Recalc the RPM based on the current velocity						
				mRPM = mSpinsPerSec * 60 // mRPM
						* cs.mGearRatios[mNGear] 
						* cs.mDifferentialRatio;
				//Reduce torque 
				mEngineTorque = getTorqEngine(mRPM) * (1-shiftRatio);

				//Drive
				fDrive = mEngineTorque * vsIn.throttleValue * cs.mGearRatios[mNGear] 
						* cs.mDifferentialRatio * cs.mTransmissionEff / mWheelRadius;
				break;
				
			case STATE_SHIFT_IN:

				//Wait for the period
				shiftRatio = 
						(mSimTime - mShiftTime) 
							/ cs.mShiftNeededTime * 3 - 2;//while doing the shift
				// end wait for the period
				if(shiftRatio >= 1)
					mState = STATE_CLUTCHED;			
				shiftRatio = Math.min(shiftRatio,1);
				
				//optional RPM:
				shiftTargetRPM = mSpinsPerSec * 60 // mRPM
						* cs.mGearRatios[mNGear] 
						* cs.mDifferentialRatio;
				
				// Blends from the RPM at the request (old gear) to the new gear's RPM while the
				// torque ramps up with the same ratio.
				mRPM = mShiftStartRPM 
						+ (shiftTargetRPM 
								- mShiftStartRPM) * shiftRatio;
				
				//Torq
				mEngineTorque = getTorqEngine(mRPM) * shiftRatio;

				//Drive
				fDrive = mEngineTorque * vsIn.throttleValue * cs.mGearRatios[mNGear] 
						* cs.mDifferentialRatio * cs.mTransmissionEff / mWheelRadius;
				break;
				
			case STATE_CLUTCHED:

				mRPM = mSpinsPerSec * 60 // mRPM
						* cs.mGearRatios[mNGear] 
						* cs.mDifferentialRatio;
				
				// Throttle below 0.05 counts as released; the engine then brakes with a force
				// proportional to RPM.
				if(vsIn.throttleValue < 0.05){
					fDrive = -mRPM * mEngineRetentionClucthed;
				}
				else{ 
					//Torq
					mEngineTorque = getTorqEngine(mRPM);

					//Drive
					fDrive = mEngineTorque * vsIn.throttleValue * cs.mGearRatios[mNGear] 
							* cs.mDifferentialRatio * cs.mTransmissionEff / mWheelRadius;
				}
				break;

			case STATE_UNCLUTCHED:
				//Start from zero
				//Engine idle
				//Engine free run
				//calc the idle retardant torq when the engine is not clutched
				// 0-retardation when starting idle RPM
				// mNeutralRPM-retardation when at max RPM
				double fEngRet = (mRPM - mNeutralRPM ) 
						/ (cs.mMaxRPM - mNeutralRPM) 
							* mEngineRetentionUnclutched; 
				//Calc engine torq when unclutched 
				//(torque winding or torque reduction)
				double fEngUnclutched = 0.f;
				// Throttle has no effect at or above max RPM, so the free engine settles below it.
				if(mRPM < cs.mMaxRPM){
					mEngineTorque = 500;
					fEngUnclutched = mEngineTorque * vsIn.throttleValue;					
				}
				//Total accelerating only force
				double fTotalUnclutched = fEngUnclutched - fEngRet;
				//RPM acceleration
				double rpmAcc = fTotalUnclutched / mEngineInertiaUnclutched; 
				//RPM delta
				double deltaRPM = rpmAcc * vsIn.deltaTime;
				//Set the RPM
				mRPM = mRPM + deltaRPM;
				
				fDrive = 0;
				break;
		}
		
				
		//RPM Limit test
		if(mRPM >= cs.mMaxRPM){
			// Rev limiter: no drive force at or above max RPM.
			fDrive = 0;
		}
		
		//Drag
		double fDrag = mDragC * mVel * mVel;
		//Rolling resistance
		double fRoll = ( cs.mCRoll0 
				+ cs.mCRoll1 * mVel 
				+ cs.mCRoll2 * mVel * mVel);
		//Braking force
		double fBrake = vsIn.brakeValue * mMaxFBrake;
		//TOTAL force
		double fTotal =  fDrive - fDrag - fRoll - fBrake; 
		//Dist On
		mS += mVel * vsIn.deltaTime;
		//Acceleration
		double accAux = fTotal / cs.mMass;		
		//Velocity
		double velAux = Math.max(0,(mVel + vsIn.deltaTime * accAux));

		// Predict the RPM at the new speed in the current gear; if it would pass the limit, cap
		// the speed at the max-RPM speed.
		double spinsPerSecAux = velAux / mRotDistance;
		double rpmAux =  60 //
				* spinsPerSecAux 
				* cs.mGearRatios[mNGear] 
				* cs.mDifferentialRatio;

		//RPM Limit test
		if(rpmAux >= cs.mMaxRPM){
		    mRPM = cs.mMaxRPM;
		    mSpinsPerSec = mRPM / 
				(60 
					* cs.mGearRatios[mNGear] 
					* cs.mDifferentialRatio);
			mVel = mSpinsPerSec * mRotDistance;
		}
		else{
			//Aux. values for output
			mVel = velAux;
		}
		
		//Return values
		vsOut.state = mState;
		// Written before shift handling, so a shift started this step shows up in the state on the
		// next step.
		vsOut.s = mS;
		vsOut.vel = mVel;
		vsOut.RPM = mRPM;
		vsOut.nGear = mNGear;		
        
		// Shift management
		//  	Shift (neutral) switching off
		// 		once the RPM has arrived to 0
        if(mState == STATE_CLUTCHED && mRPM < 1){
        	//switch to neutral
        	shiftToZero();
        }
        // Manual shift down
        else if(vsIn.shiftValue == -1){
        	shiftDownRequest();
        }	        
        //shift up
        else if ( mState == STATE_UNCLUTCHED 
        		|| mState == STATE_CLUTCHED ){
        	if(mState == STATE_CLUTCHED
        	&& vsIn.autoShift == 1
        	&& checkAutoShift()){
        		shiftUpRequest();
        	}
    		
        	// Manual shiftup
        	// first shift must be done by manual shift
        	else if((mState == STATE_UNCLUTCHED || mState == STATE_CLUTCHED)
        			&& vsIn.shiftValue == 1){
        		shiftUpRequest();        		      
        	}	
        }  
       //return info
        vsOut.mBShift = mBShift;
	}
	
	// True for shift up
	// check conditions
	boolean checkAutoShift(){
		
		//RPM way
		double rpmCur = mSpinsPerSec * 60 
				* cs.mGearRatios[mNGear] 
				* cs.mDifferentialRatio;			  
		// Has no max-gear check; shiftUpRequest refuses beyond mMaxGear.
		return (rpmCur >= cs.mShiftRPM);	
	}	
	
	// Greedy algorithm
	// trying to measure if this is a good shifting point
	boolean checkAutoShift_GREEDY_TORQUE(){
		//	  torq cur
		boolean result = false;
		
		//MAX GEAR?
		if(mNGear >= cs.mMaxGear)
			return false;
		
		//max RPM
		double rpmCur = mSpinsPerSec * 60 
				* cs.mGearRatios[mNGear] 
				* cs.mDifferentialRatio;
		// Beyond max RPM an upshift is always requested.
		if(rpmCur > cs.mMaxRPM){
			//TODO: this should go off, but in order to prevent 
			//"prestart" skipping while gear 1 yet not
			return true;
		}
		
		//GET the next RPM if shifting up
		double rpmNext = mSpinsPerSec * 60 
				* cs.mGearRatios[mNGear + 1] 
				* cs.mDifferentialRatio;
		//torq
		double torqueCur = getTorqEngine(rpmCur);
		// Indexing mNGear + 1 is valid because of the max-gear check above.
		double torqueNext = getTorqEngine(rpmNext);
		// if next power > , then shift
		result =  torqueNext > torqueCur;
		return result;	
	}	
	
	//Get torq from the Engine characteristic curve 
	//Interpolate the torque graph
	private double getTorqEngine(double rpm){
		
		double torque;
		//first curve value at (near) zero RPM
		if(rpm < 0.01){
			torque = cs.mCurveTorque[0];
		}
		else if(rpm >= cs.mCurveRPM[cs.mCurveLength-1]){
			//way out of the limit return last value
			torque = cs.mCurveTorque[cs.mCurveLength-1];
		}
		else{
			//Find the interval in the graph
			int i1;
			// Finds the first point whose RPM exceeds rpm. This needs ascending mCurveRPM and at
			// least two points. An rpm between 0.01 and the first point extrapolates along the
			// first segment.
			for(i1 = 1; i1 < cs.mCurveLength 
					&& !(rpm < cs.mCurveRPM[i1]); i1++){} 
			
			//use 1 or the last element if we have exceeded limit
			i1 = Math.min(i1,cs.mCurveLength-1);	
			int i0 = i1 - 1;

			//calculate the interpolated step
			torque = cs.mCurveTorque[i0] 
					+ (cs.mCurveTorque[i1] - cs.mCurveTorque[i0])
							/ (cs.mCurveRPM[i1] - cs.mCurveRPM[i0])
							* (rpm - cs.mCurveRPM[i0]);
			
		}		
		
		return torque;
	}	

	//Shift up unless already at the max gear
	public boolean shiftUpRequest(){
		
		//MAX 
		if(mNGear >= cs.mMaxGear)
			return false;
		
		//TODO: other conditions

		shiftUp();
		return true;
	}
	
	private void shiftUp(){

		switch(mState){

			case STATE_UNCLUTCHED:

				// From idle it goes straight to gear 1 via SHIFT_START; mNGearTo is not used on
				// this path.
				mState = STATE_SHIFT_START;
				//Gear UP
				mNGear = 1;
				break;
				
			// 1 gear (mNGear = 0) + 1 gear per step, 
			// mNGear starts with 1.
			// 
			case STATE_CLUTCHED:

				//TODO: fix this
				//get the next gear from the engine 
				//and car status to decide whether this is the
				//best gear
								
				mState = STATE_SHIFT_OUT;
				mNGearTo = mNGear + 1;
				//Gear UP
				break;
		}
		//update the var for next stage
		mShiftStartRPM = mRPM;
		
		// Start time of all three shift phases.
		mShiftTime = mSimTime;
		//warning notify
		mBShift = true;
		
	}	

	//Shift down only from a clutched gear, and only if the lower gear keeps the RPM below the max
	public boolean shiftDownRequest(){
		
		if(mNGear <= 0 || mState != STATE_CLUTCHED)
			return false;
		
		double testRPM = mSpinsPerSec * 60 
				* cs.mGearRatios[mNGear - 1] 
				* cs.mDifferentialRatio;
		
		// Refuses a downshift that would put the engine at or above max RPM.
		if(testRPM < cs.mMaxRPM){			
			shiftDown();
			return true;
		}	
		else
			return false;

	}
	
	private void shiftDown(){

		switch(mState){

			case STATE_CLUTCHED:

				//TODO: fix this
				//get the next gear from the engine 
				//and car status to decide whether this is the
				//best gear
								
				mState = STATE_SHIFT_OUT;
				mNGearTo = mNGear - 1;
				//Gear DOWN
				break;
		}
		//update the var for next stage
		mShiftStartRPM = mRPM;
		
		mShiftTime = mSimTime;
		//warning notify
		mBShift = true;
		
	}	
	
	private void shiftToZero(){

		switch(mState){

			case STATE_CLUTCHED:

				//TODO: fix this
				//get the next gear from the engine 
				//and car status to decide whether this is the
				//best gear
								
				mState = STATE_SHIFT_OUT;
				// A target of 0 makes SHIFT_NONE end in UNCLUTCHED instead of SHIFT_IN.
				mNGearTo = 0;
				//Neutral
				break;
		}
		//update the var for next stage
		mShiftStartRPM = mRPM;
		
		mShiftTime = mSimTime;
		//warning notify
		mBShift = true;
	}

	
	//Draw the speed given the current car settings.
	//Getting the X time / V speed curve
	void drawSpeedGraph(  SpeedGraph speedGraph ){
		
		int nPoints = 1500;
		double maxVel = 0;
		CarSimInput carSimInput = new CarSimInput();
		CarSimOutput carSimOutput = new CarSimOutput();

		//Get all the car params, move to simulation mode
		startSim();

		carSimInput.deltaTime = 0.1;			
		carSimInput.throttleValue = 1;
		carSimInput.brakeValue = 0;
		carSimInput.shiftValue = 1;
		carSimInput.autoShift = 1;
		
		for(int i = 0; i < nPoints; i++){		
			//Move over the simulation state
			simStep(carSimInput,carSimOutput);
			//Reset the manual shift request
			carSimInput.shiftValue = 0;
			//Update the gear number for painting

			int nGear = 0;
			// Gear 0 colour while no gear transmits torque.
			if(carSimOutput.state == STATE_UNCLUTCHED 
					|| carSimOutput.state == STATE_SHIFT_OUT
					|| carSimOutput.state == STATE_SHIFT_NONE)
				nGear = 0;
			else 
				nGear = carSimOutput.nGear;			
			//Print the line segment for this step		
			//-> print X position is  the current line graph length
			// -> Y position + nGear for coloring, see setPoint
			speedGraph.setPoint(i,(float)mUnitsTranslator.mpsToUnits(carSimOutput.vel), nGear);
			//Get the max speed we reached
			maxVel = (carSimOutput.vel > maxVel)?carSimOutput.vel:maxVel;
		
		}	

		speedGraph.setMaxVel(mUnitsTranslator.mpsToUnits(maxVel));

		//repaint
		speedGraph.invalidate();
			
	}
	
}
