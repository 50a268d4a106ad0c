/*
 * Builds a FHIR R4 Medication for a prescription by active ingredient. The constructor stores the
 * values and creates one empty Medication. createMedication then writes a random id, the
 * ingredient profile, category, vaccine and package-size-class extensions, a fixed "wirkstoff"
 * type coding, the form as text, the pack amount and one ingredient entry in turn. The ingredient
 * entry holds the substance, coded by its number with the name as text, and a strength parsed from
 * a "value unit" string. A malformed or null strength string makes createMedication throw before
 * it returns.
 */
package com.dalmeto.eRezeptServices;

import java.math.BigDecimal;
import java.util.UUID;

import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.Medication;
import org.hl7.fhir.r4.model.Ratio;

public class MedicationIngredient {
	
	private Medication medication;
	
	private String kategorie;
	private Boolean impfstoff;
	private String normgroesse; 
	private String darreichungFreitext;
	/**
	 * Unboxed into Quantity.setValue(long) in convertAmount, so it must not be null.
	 */
	private Long packungsgroesse;
	private String packungseinheit;
	private String wirkstoffname;
	private String wirkstoffnummer;
	/**
	 * Expected as "<number> <unit>", e.g. "500 mg"; it is parsed in convertIngredient.
	 */
	private String wirkstaerke;
	
	public MedicationIngredient(String kategorie, Boolean impfstoff, String normgroesse, String darreichungFreitext, Long packungsgroesse, String packungseinheit, String wirkstoffname, String wirkstoffnummer
			, String wirkstaerke) {
		this.kategorie = kategorie;
		this.impfstoff = impfstoff;
		this.normgroesse = normgroesse;
		this.darreichungFreitext = darreichungFreitext;
		this.packungsgroesse = packungsgroesse;
		this.packungseinheit = packungseinheit;
		this.wirkstoffname = wirkstoffname;
		this.wirkstoffnummer = wirkstoffnummer;
		this.wirkstaerke = wirkstaerke;
		this.medication = new Medication();
	}
	
	/**
	 * The steps modify one Medication in place, so a second call adds extensions and codings again
	 * and replaces the id.
	 */
	public Medication createMedication() {
		convertId();
		convertMeta();
		convertExtension();
		convertCode();
		convertForm();
		convertAmount();
		convertIngredient();
		
		return medication;
	}
	
	private void convertId() {
        medication.setId(UUID.randomUUID().toString());
    }

	private void convertMeta() {
    	medication.getMeta()
    		.addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_ERP_Medication_Ingredient|1.0.1");  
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
    	// The normgroesse value travels as a CodeType carrying its own value-set system.
    	normGroesseCode.setSystem("https://fhir.kbv.de/ValueSet/KBV_VS_SFHIR_KBV_NORMGROESSE");
    	normGroesseExtension.setValue(normGroesseCode);
    	medication.getExtension().add(normGroesseExtension);
    	
    }
    
    private void convertCode () { 	
    	medication.getCode()
    		.addCoding()
    		.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_ERP_Medication_Type")
    		.setCode("wirkstoff");
    }
    
    private void convertForm() {
    	medication.getForm().setText(darreichungFreitext);
    }
    
    /**
     * The amount is a ratio of pack size per 1, e.g. 20 with unit "St" gives 20 St / 1.
     */
    private void convertAmount () {
    	medication.getAmount()
			.getNumerator()
			.setValue(packungsgroesse)
			.setUnit(packungseinheit);
					
		medication
			.getAmount()
			.getDenominator()
			.setValue(1L);
    }
    
    private void convertIngredient () {
    	CodeableConcept cc = new CodeableConcept();
    	Coding itemCoding = new Coding();
    	// The substance number is the code and the substance name is the CodeableConcept's text,
    	// so both sit on one item.
    	itemCoding.setSystem("http://fhir.de/CodeSystem/ask").setCode(wirkstoffnummer);
    	cc.setText(wirkstoffname);
    	cc.addCoding(itemCoding);
    	
		// getIngredientFirstRep creates the single ingredient entry that setStrength later fills
		// as well.
		medication
			.getIngredientFirstRep()
			.setItem(cc);
		
		// Wirkstaerke im Format "<Wert> <Einheit>"
		String wirkstaerkeArray [] = wirkstaerke.split(" ");
		Ratio ratio = new Ratio();
		
		// The value must be a number, decimals written with a point, followed by exactly one space and the
		// unit. "500 mg" gives 500 mg per 1 and "2.5 mg" 2.5 mg per 1. A value without a space
		// throws ArrayIndexOutOfBoundsException, null throws at split, and anything after a second
		// space is dropped.
		ratio.getNumerator().setValue(new BigDecimal(wirkstaerkeArray[0])).setUnit(wirkstaerkeArray[1]);
		// The strength is always expressed per 1 unit of the denominator.
		ratio.getDenominator().setValue(1L);
		
		medication
			.getIngredientFirstRep()
			.setStrength(ratio);
    }
}
