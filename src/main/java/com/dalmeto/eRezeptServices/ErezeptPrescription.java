/*
 * Builds a FHIR R4 MedicationRequest from prescription data passed to the constructor and from
 * already built Medication, Patient, Practitioner and Coverage resources. The constructor only
 * stores the values and creates one empty MedicationRequest. createMedicationRequest then runs a
 * fixed chain of private convert steps, each writing its part into that shared request, and
 * returns it. A missing referenced resource does not stop the build; its step adds a message to
 * fehlerListe instead. References are made as basisURL + resource type + "/" + the resource's id,
 * so those resources need their ids set before building.
 */
package com.dalmeto.eRezeptServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Coverage;
import org.hl7.fhir.r4.model.DateTimeType;
import org.hl7.fhir.r4.model.DateType;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.Medication;
import org.hl7.fhir.r4.model.MedicationRequest;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Period;
import org.hl7.fhir.r4.model.Practitioner;
import org.hl7.fhir.r4.model.Ratio;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.StringType;

public class ErezeptPrescription {
	
	/**
	 * Created once in the constructor and filled in place by every convert step;
	 * createMedicationRequest returns this same object rather than a copy.
	 */
	private MedicationRequest medicationRequest;
	
	/**
	 * Gets one message for each missing Medication, Patient, Practitioner or Coverage. Building
	 * goes on and the matching element stays unset; the caller reads the list with getFehlerListe.
	 */
	private List<String> fehlerListe = new ArrayList<>();

	/**
	 * Die Meldungen zu fehlenden Ressourcen; leer, wenn die Verordnung vollständig ist.
	 */
	public List<String> getFehlerListe() {
		// Hands out the list itself, so messages added by a later build show up in a list the
		// caller already holds.
		return fehlerListe;
	}
	
	// mandatory - übergebene Daten Informationen zu Status, Unfall, BVG, Notdienst, Mehrfachverordnung 
	private String zuzahlungsstatus;
	private Boolean notdienstgebuehr;
	private Boolean bvgKennzeichnung;
	private String unfallkennzeichen;
	private String unfallbetrieb;
	/**
	 * Written only when unfallkennzeichen is non-empty, and then always added, even if null.
	 */
	private Date unfalltag;
	/**
	 * Unboxed in convertMehrfachverordnungExtension, so a null here makes createMedicationRequest
	 * throw NullPointerException.
	 */
	private Boolean mehrfrachverordnungKennzeichen;
	/**
	 * Used only when the multiple-prescription flag is true; together with the Nenner it becomes
	 * the Nummerierung ratio, e.g. 1 and 4 give 1/4.
	 */
	private Long mehrfrachverordnungNummerierungZaehler;
	private Long mehrfrachverordnungNummerierungNenner;
	private Date mehrfrachverordnungVon;
	private Date mehrfrachverordnungBis;

	// mandatory - übergebene Daten Informationen zum Zeitpunkt der Ausstellung, Medikamentenabgabe, Dosierungskennzeichen, Packungsanzahl, Aut-idem-substitution-allowed
	private Date austellungsdatumVerordnung;
	/**
	 * Becomes the text of the first note; it is set even when null.
	 */
	private String abgabeHinweise;
	private Boolean dosierungKennzeichen;
	private String dosierungstext;
	/**
	 * Passed to Quantity.setValue(long), so it is unboxed and must not be null.
	 */
	private Long packungsanzahl;
	/**
	 * Becomes substitution.allowed; true permits exchange for another product.
	 */
	private Boolean autIdem;
	
	// mandatory - übergebene Informationen zum subject, requester(Verordner) , insurance (Krankenkasse) 
	private Medication medRef;
	private Patient patRef;
	private Practitioner arztRef;
	private Coverage kartenRef;
	/**
	 * Placed directly before "Medication/", "Patient/", "Practitioner/" or "Coverage/", so it
	 * needs its own trailing slash: a base ending in "/" plus "Patient/" plus id "abc" gives
	 * ".../Patient/abc", while without the slash "Patient" is glued to the last segment.
	 */
	private String basisURL;
	
	/**
	 * Stores the arguments unchecked; bad input surfaces only when createMedicationRequest runs,
	 * e.g. a null issue date fails in SimpleDateFormat.format.
	 */
	public ErezeptPrescription(String zuzahlungsstatus, Boolean notdienstgebuehr, Boolean bvgKennzeichnung,
			String unfallkennzeichen, String unfallbetrieb, Date unfalltag, Boolean mehrfrachverordnungKennzeichen,
			Long mehrfrachverordnungNummerierungZaehler, Long mehrfrachverordnungNummerierungNenner,
			Date mehrfrachverordnungVon, Date mehrfrachverordnungBis, Date austellungsdatumVerordnung,
			String abgabeHinweise, Boolean dosierungKennzeichen, String dosierungstext, Long packungsanzahl,
			Boolean autIdem, Patient patRef, Practitioner arztRef, Coverage kartenRef, 
			Medication medRef, String basisURL) {
		
		this.zuzahlungsstatus = zuzahlungsstatus;
		this.notdienstgebuehr = notdienstgebuehr;
		this.bvgKennzeichnung = bvgKennzeichnung;
		this.unfallkennzeichen = unfallkennzeichen;
		this.unfallbetrieb = unfallbetrieb;
		this.unfalltag = unfalltag;
		this.mehrfrachverordnungKennzeichen = mehrfrachverordnungKennzeichen;
		this.mehrfrachverordnungNummerierungZaehler = mehrfrachverordnungNummerierungZaehler;
		this.mehrfrachverordnungNummerierungNenner = mehrfrachverordnungNummerierungNenner;
		this.mehrfrachverordnungVon = mehrfrachverordnungVon;
		this.mehrfrachverordnungBis = mehrfrachverordnungBis;
		this.austellungsdatumVerordnung = austellungsdatumVerordnung;
		this.abgabeHinweise = abgabeHinweise;
		this.dosierungKennzeichen = dosierungKennzeichen;
		this.dosierungstext = dosierungstext;
		this.packungsanzahl = packungsanzahl;
		this.autIdem = autIdem;
		this.medicationRequest = new MedicationRequest();
		this.patRef = patRef;
		this.arztRef = arztRef;
		this.kartenRef = kartenRef;
		this.medRef = medRef;
		this.basisURL = basisURL;
	}

    /**
     * Each step writes a different element, but the call order fixes the order of the top-level
     * extensions: co-payment, emergency fee, BVG, accident if present, multiple prescription.
     * Calling this twice on one instance appends every extension, note and insurance again, sets a
     * new id and repeats error messages.
     */
    public MedicationRequest createMedicationRequest() {
        convertId();
        convertMeta();
        convertExtension();
        convertStatus();
        convertIntent();
        convertMedication();
        convertSubject();
        convertAuthoredOn();
        convertRequester();
        convertInsurance();
        convertNote();
        convertDosageInstruction();
        convertDispenseRequest();
        convertSubstitution();
        return medicationRequest;
    }
    
    /**
     * A fresh random UUID is drawn on each call, so the id is never stable across builds.
     */
    private void convertId() {
        medicationRequest.setId(UUID.randomUUID().toString());
    }
    
    /**
     * The "|1.0.1" suffix pins the profile canonical to that version.
     */
    private void convertMeta() {
    	medicationRequest.getMeta()
    		.addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_ERP_Prescription|1.0.1");  
    }
    
    /**
     * The co-payment status goes in as a Coding, while the emergency-fee and BVG flags go in as
     * BooleanType; all three are added unconditionally.
     */
    private void convertExtension(){
    	Extension zuzahlungsstatusExtension = new Extension();
    	zuzahlungsstatusExtension.setUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_StatusCoPayment");
    	Coding zuzahlungsstatusCode = new Coding();
    	zuzahlungsstatusCode.setCode(zuzahlungsstatus);
    	zuzahlungsstatusCode.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_ERP_StatusCoPayment");
    	zuzahlungsstatusExtension.setValue(zuzahlungsstatusCode);
    	medicationRequest.getExtension().add(zuzahlungsstatusExtension);
    	
    	Extension notdienstgebuehrExtension = new Extension();
    	notdienstgebuehrExtension.setUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_EmergencyServicesFee");
    	BooleanType notdienstgebuehrBoolean = new BooleanType();
    	notdienstgebuehrBoolean.setValue(notdienstgebuehr);
    	notdienstgebuehrExtension.setValue(notdienstgebuehrBoolean);
    	medicationRequest.getExtension().add(notdienstgebuehrExtension);
    	
    	Extension bvgExtension = new Extension();
    	bvgExtension.setUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_BVG");
    	BooleanType bvgBoolean = new BooleanType();
    	bvgBoolean.setValue(bvgKennzeichnung);
    	bvgExtension.setValue(bvgBoolean);
    	medicationRequest.getExtension().add(bvgExtension);
    	
    	// These two run last, so their extensions follow the three above in the list.
    	convertUnfallinformationExtension();
    	convertMehrfachverordnungExtension();
    }
    
    private void convertUnfallinformationExtension() {
    	// The whole accident extension is skipped for a null or empty code, and with it the
    	// company and day.
    	if(unfallkennzeichen != null && !isNullOrEmpty(unfallkennzeichen)) {
    		Extension unfallExtension = new Extension();
    		unfallExtension.setUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_Accident");
    		
    		Extension unfallKennzeichenExtension = new Extension();
    		// Sub-extensions of this complex extension use short relative urls, not full
    		// canonicals.
    		unfallKennzeichenExtension.setUrl("unfallkennzeichen");
    		Coding unfallKennzeichenCode = new Coding();
    		unfallKennzeichenCode.setCode(unfallkennzeichen);
    		unfallKennzeichenCode.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_FOR_Ursache_Type");
    		unfallKennzeichenExtension.setValue(unfallKennzeichenCode);
    		unfallExtension.addExtension(unfallKennzeichenExtension);
    		
    		// The company name is optional, and an empty string counts as absent.
    		if(unfallbetrieb != null && !isNullOrEmpty(unfallbetrieb)) {
    			Extension unfallBetriebExtension = new Extension();
    			unfallBetriebExtension.setUrl("unfallbetrieb");
    			StringType unfallBetriebStringType = new StringType();
    			unfallBetriebStringType.setValue(unfallbetrieb);
    			unfallBetriebExtension.setValue(unfallBetriebStringType);
    			unfallExtension.addExtension(unfallBetriebExtension);
			}
    		
    		// Unlike the company name, the day is added whenever the accident code is present,
    		// even if unfalltag is null.
    		Extension unfallTagExtension = new Extension();
    		unfallTagExtension.setUrl("unfalltag");
    		DateType unfallTagDateType = new DateType();
    		unfallTagDateType.setValue(unfalltag);
    		unfallTagExtension.setValue(unfallTagDateType);
    		unfallExtension.addExtension(unfallTagExtension);
    		
    		medicationRequest.addExtension(unfallExtension);
		}
    }
    
    /**
     * The Kennzeichen sub-extension is always present. Nummerierung and Zeitraum are added only
     * when the flag is true.
     */
    private void convertMehrfachverordnungExtension() {
    	BooleanType mehrfachverordnungBoolean = new BooleanType();
    	mehrfachverordnungBoolean.setValue(mehrfrachverordnungKennzeichen);
    	
    	Extension mehrfachverordnungExtension = new Extension();
    	mehrfachverordnungExtension.setUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_Multiple_Prescription");
    	
    	Extension mehrfachverordnungKennzeichenExtension = new Extension();
    	mehrfachverordnungKennzeichenExtension.setUrl("Kennzeichen");
    	mehrfachverordnungKennzeichenExtension.setValue(mehrfachverordnungBoolean);
    	mehrfachverordnungExtension.addExtension(mehrfachverordnungKennzeichenExtension);
    	
    	// Auto-unboxing: a null flag throws NullPointerException here.
    	if(mehrfrachverordnungKennzeichen) {
    		Extension mehrfrachverordnungNummerierungExtension = new Extension();
    		mehrfrachverordnungNummerierungExtension.setUrl("Nummerierung");
    		Ratio mehrfrachverordnungNummerierungRatio = new Ratio();
    		// Both Long values are unboxed into Quantity.setValue(long), so they must be non-null
    		// when the flag is true.
    		mehrfrachverordnungNummerierungRatio.getNumerator().setValue(mehrfrachverordnungNummerierungZaehler);
    		mehrfrachverordnungNummerierungRatio.getDenominator().setValue(mehrfrachverordnungNummerierungNenner);
    		mehrfrachverordnungNummerierungExtension.setValue(mehrfrachverordnungNummerierungRatio);
    		mehrfachverordnungExtension.addExtension(mehrfrachverordnungNummerierungExtension);
    		
    		Extension mehrfrachverordnungZeitraumExtension = new Extension();
    		mehrfrachverordnungZeitraumExtension.setUrl("Zeitraum");
    		Period mehrfrachverordnungZeitraum = new Period();
    		// The period takes the given Dates as they are; start and end are not compared.
    		mehrfrachverordnungZeitraum.setStart(mehrfrachverordnungVon);
    		mehrfrachverordnungZeitraum.setEnd(mehrfrachverordnungBis);
    		mehrfrachverordnungZeitraumExtension.setValue(mehrfrachverordnungZeitraum);
    		mehrfachverordnungExtension.addExtension(mehrfrachverordnungZeitraumExtension);
		}
    	
    	medicationRequest.addExtension(mehrfachverordnungExtension);
    }
    
    private void convertStatus() {
        // Every built request is active with intent order; neither comes from input.
        medicationRequest.setStatus(MedicationRequest.MedicationRequestStatus.fromCode("active"));
    }

    private void convertIntent() {
    	medicationRequest.setIntent(MedicationRequest.MedicationRequestIntent.fromCode("order"));
    }

    private void convertMedication() {
    	if(medRef != null) {
    		Reference medicationRef = new Reference();
    		// E.g. basisURL "base/" and a Medication with id "x1" give "base/Medication/x1".
    		medicationRef.setReference(basisURL + "Medication/" + medRef.getId());
    		medicationRequest.setMedication(medicationRef);
    	} else {
    		fehlerListe.add("keine medicationRef gegeben");
    	}
    }

    private void convertSubject() {
    	if(patRef != null) {
    		Reference subjectRef = new Reference();
        	subjectRef.setReference(basisURL + "Patient/" + patRef.getId());
        	medicationRequest.setSubject(subjectRef);
    	} else {
    		// Like the other reference steps, the subject stays unset and only the message records
    		// the gap.
    		fehlerListe.add("keine subjectRef gegeben");
    	}
    }

    private void convertAuthoredOn() {
    	DateTimeType authoredOn = new DateTimeType();
    	// Only the calendar date survives; the time of day is dropped, and the day is taken in the
    	// JVM default time zone.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    	authoredOn.setValueAsString(formatter.format(austellungsdatumVerordnung));
    	medicationRequest.setAuthoredOnElement(authoredOn);
    }

    private void convertRequester() {
    	if(arztRef != null) {
    		Reference requesterRef = new Reference();
    	    requesterRef.setReference(basisURL + "Practitioner/" + arztRef.getId());
    	    medicationRequest.setRequester(requesterRef);
    	} else {
    		fehlerListe.add("keine requesterRef gegeben");
    	}
    }
    
    private void convertInsurance() {
    	if(kartenRef != null) {
	    	Reference insuranceRef = new Reference();
	    	insuranceRef.setReference(basisURL + "Coverage/" + kartenRef.getId());
	    	// Insurance is a list, so this appends where the other reference steps replace.
	    	medicationRequest.addInsurance(insuranceRef);
    	} else {
    		fehlerListe.add("keine insuranceRef gegeben");
    	}
    }

    private void convertNote() {
    	// getNoteFirstRep creates the first note when none exists, so a note element is always
    	// present, even with null text.
    	medicationRequest.getNoteFirstRep().setText(abgabeHinweise);
    }

    private void convertDosageInstruction() {
    	Extension dosierungskennzeichenExtension = new Extension();
    	dosierungskennzeichenExtension.setUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_DosageFlag");
    	BooleanType dosierungskennzeichenBoolean = new BooleanType();
    	dosierungskennzeichenBoolean.setValue(dosierungKennzeichen);
    	dosierungskennzeichenExtension.setValue(dosierungskennzeichenBoolean);
    	// The dosage flag is attached to the first Dosage entry, not to the request, and the
    	// dosage text below goes into that same entry.
    	medicationRequest.getDosageInstructionFirstRep().addExtension(dosierungskennzeichenExtension);
    	
    	medicationRequest.getDosageInstructionFirstRep().setText(dosierungstext);
    }

    private void convertDispenseRequest() {
        // The package count is given as a UCUM quantity with code "{Package}", e.g. packungsanzahl
        // 2 becomes 2 {Package}.
        medicationRequest.getDispenseRequest().getQuantity().setValue(packungsanzahl)
                .setSystem("http://unitsofmeasure.org")
                .setCode("{Package}");
    }
    
    private void convertSubstitution() {
    	// The Boolean is wrapped as given, so a null autIdem leaves allowed without a value.
    	medicationRequest.getSubstitution().setAllowed(new BooleanType(autIdem));	
    }
	
	/**
	 * Only null and "" count as empty; a string of spaces counts as filled.
	 */
	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

}
