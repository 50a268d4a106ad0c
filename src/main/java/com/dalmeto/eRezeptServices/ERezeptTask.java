/*
 * Holds one HL7 FHIR R4 Task per instance; createTask runs a fixed series of convert steps on it
 * and then returns it, and repeated calls run the steps again on that same object.
 */
package com.dalmeto.eRezeptServices;

import org.hl7.fhir.r4.model.Task;

public class ERezeptTask {
	/**
	 * Never replaced after construction, so every Task returned by createTask is this same object.
	 */
	private Task task;
	
	public ERezeptTask(){
		this.task = new Task();
	}
	
	public ERezeptTask(String taskString){
		this();
	}
	/**
	 * Erzeugt einen Task (HL7 FHIR R4).
	 * 
	 * Achtung: Noch keine Funktionalität implementiert!
	 * 
	 */
	public Task createTask() {
		
		convertId();
		convertExtension();
		convertIdentifier();
		convertStatus();
		convertIntent();		
		convertFor();		
		convertAuthoredOn();
		convertLastModified();
		
		return task;
    }
	
	private void convertId() {
		task.setId("");   // referenz auf Task.id
    }

    private void convertExtension() {
	}

	private void convertIdentifier() {
    }

	private void convertStatus() {
    }

	private void convertIntent() {
    }

	private void convertFor() {
    }

	private void convertAuthoredOn() {
	}

	private void convertLastModified() {
	}
}
