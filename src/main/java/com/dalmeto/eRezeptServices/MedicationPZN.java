/*
 * Builds a FHIR R4 Medication identified by its PZN. The constructor stores the values and creates
 * one empty Medication. createMedication then writes a random id, the PZN profile, category,
 * vaccine and package-size-class extensions, a PZN coding with the trade name as text, a coded
 * dosage form and the pack amount. It returns that instance, whose id is what a prescription's
 * Medication reference is built from.
 */
package com.dalmeto.eRezeptServices;

import java.util.UUID;

import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.Medication;

public class MedicationPZN {
	
	/**
	 * Filled in place by the convert steps; calling createMedication twice adds the extensions and
	 * codings again.
	 */
	private Medication medication;
	
	private String kategorie;
	private Boolean impfstoff;
	private String normgroesse; 
	private String pzn;
	private String handelsname;
	private String darreichungsform;
	/**
	 * Unboxed into Quantity.setValue(long) in convertAmount, so it must not be null.
	 */
	private Long packungsgroesse;
	private String packungseinheit;
	

	public MedicationPZN(String kategorie, Boolean impfstoff, String normgroesse, String pzn, String handelsname,
			String darreichungsform, Long packungsgroesse, String packungseinheit) {
		this.kategorie = kategorie;
		this.impfstoff = impfstoff;
		this.normgroesse = normgroesse;
		this.pzn = pzn;
		this.handelsname = handelsname;
		this.darreichungsform = darreichungsform;
		this.packungsgroesse = packungsgroesse;
		this.packungseinheit = packungseinheit;
		this.medication = new Medication();
	}
	
	public Medication createMedication() {
		convertId();
		convertMeta();
		convertExtension();
		convertCode();
		convertForm();
		convertAmount();
		
		return medication;
	}
	
	private void convertId() {
        medication.setId(UUID.randomUUID().toString());
    }

	private void convertMeta() {
    	medication.getMeta()
    		.addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_ERP_Medication_PZN|1.0.1");  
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
    	
    	Extension normGroesseExtension = new Extension();
    	normGroesseExtension.setUrl("http://fhir.de/StructureDefinition/normgroesse");
    	CodeType normGroesseCode = new CodeType();
    	normGroesseCode.setValue(normgroesse);
    	normGroesseCode.setSystem("https://fhir.kbv.de/ValueSet/KBV_VS_SFHIR_KBV_NORMGROESSE");
    	normGroesseExtension.setValue(normGroesseCode);
    	medication.getExtension().add(normGroesseExtension);    	
    }
    
    private void convertCode () {
    	
    	// Here the drug itself is identified by its PZN code, with the trade name kept as the text
    	// of the same concept.
    	medication.getCode()
    			.addCoding()
    			.setSystem("http://fhir.de/CodeSystem/ifa/pzn")
    			.setCode(pzn);
    	
    	medication.getCode().setText(handelsname);
    }
    
    private void convertForm() {
    	// Unlike the free-text and ingredient variants, the form is a code in the dosage-form
    	// system rather than plain text.
    	medication.getForm()
		.getCodingFirstRep()
		.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_SFHIR_KBV_DARREICHUNGSFORM")
		.setCode(darreichungsform);
    }
    
    private void convertAmount () {
    	// The pack is recorded as size per 1, e.g. 100 with unit "ml" gives 100 ml / 1.
    	medication.getAmount()
			.getNumerator()
			.setValue(packungsgroesse)
			.setUnit(packungseinheit);
					
		medication
			.getAmount()
			.getDenominator()
			.setValue(1L);
    }

}
