/*
 * Holds one snapshot of run settings in the panel's scale; the panel constructor reads the panel's
 * scaled getters, and applyTo writes the values back through the matching setters, which divide by
 * 1000 again.
 */
package nova.visual.util;

import nova.script.host.Clock;

/**
 * Contains simulation settings collected  
 * from the simulation run controls.
 */
public class SimSettings {
	
	public Integer start;
	public Integer end;
	public Integer speed;
	public Integer steps;
	public Double dt;
	public Clock.Method method;
	
	public SimSettings(Integer start, Integer end, 
			Double dt, Integer speed, Clock.Method method) {
		// Defaults steps to 1.
		this (start, end, dt, speed, method, Integer.valueOf(1));
	}
	
	public SimSettings (Integer start, Integer end, 
		Double dt, Integer speed, Clock.Method method, Integer steps)
	{
		this.start = start;
		this.end = end;
		this.dt = dt;
		this.speed = speed;
		this.method = method;
		this.steps = steps;
	}	
	
	public SimSettings (SimControlPanel panel) {
		this (panel.getStart(), panel.getEnd(), panel.getDt(),
			panel.getSpeed(), panel.getMethod());
	}
	
	/**
	 * start, end and dt unbox here, so a null left by a failed parse in the panel throws
	 * NullPointerException.
	 */
	public void applyTo (SimControlPanel panel) {
		panel.setStart(start);
		panel.setEnd(end);
		panel.setDt(dt);
		panel.setMethod(method);
		panel.setSpeed(speed);
	}
	
	@Override
	public String toString() {		
		// method must be non-null, or toString throws.
		return String.format("%d %d %f %s %d", start, end, dt, method.toString(), steps);	
	}

}
