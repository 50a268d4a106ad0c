/*
 * Builds a FHIR R4 Medication for a free-text prescription, where the drug is described only by
 * text. The constructor stores the values and creates one empty Medication. createMedication then
 * fills it with a random id, the free-text profile, category and vaccine extensions, a fixed type
 * coding with the prescription text, and the dosage form as text. It returns that instance, whose
 * id is what a prescription's Medication reference is built from.
 */
package com.dalmeto.eRezeptServices;

import java.util.UUID;

import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.Medication;

public class MedicationFreitext {
	private String kategorie;
	private Boolean impfstoff;
	private String freitextVerordnung;
	private String darreichungFreitext;
	
	/**
	 * Filled in place by the convert steps; calling createMedication twice adds the extensions and
	 * coding again.
	 */
	private Medication medication;
	
	public MedicationFreitext(String kategorie, Boolean impfstoff, String freitextVerordnung, String darreichungFreitext) {
		this.kategorie = kategorie;
		this.impfstoff = impfstoff;
		this.freitextVerordnung = freitextVerordnung;
		this.darreichungFreitext = darreichungFreitext;
		this.medication = new Medication();
	}

	public Medication createMedication() {
		convertId();
		convertMeta();
		convertExtension();
		convertCode();
		convertForm();
		
		return medication;
	}
	
	private void convertId() {
        medication.setId(UUID.randomUUID().toString());
    }
	
	private void convertMeta() {
    	medication.getMeta()
    		.addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_ERP_Medication_FreeText|1.0.1");  
    }
	
	private void convertExtension() {
		Extension kategorieExtension = new Extension();
		kategorieExtension.setUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_Medication_Category");
		Coding kategorieCode = new Coding();
		kategorieCode.setCode(kategorie);
		kategorieCode.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_ERP_Medication_Category");
    	kategorieExtension.setValue(kategorieCode);
    	medication.getExtension().add(kategorieExtension);
    	
    	Extension impfstoffExtension = new Extension();
    	impfstoffExtension.setUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_Medication_Vaccine");
    	BooleanType impfstoffBoolean = new BooleanType();
    	impfstoffBoolean.setValue(impfstoff);
    	impfstoffExtension.setValue(impfstoffBoolean);
    	medication.getExtension().add(impfstoffExtension);
	}
	
	private void convertCode () {
		medication.getCode()
		    	.addCoding()
		    	.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_ERP_Medication_Type")
		    	.setCode("freitext"); // statischer text im KBV guide
    	// The actual prescription wording lives only in code.text, next to the fixed type coding.
    	medication.getCode().setText(freitextVerordnung);
	}
	
	private void convertForm () {
		// The dosage form is free text only; no coding is added, unlike the PZN variant.
		medication.getForm().setText(darreichungFreitext);
	}

}
