/*
 * Puts already built FHIR resources for one prescription into a FHIR R4 Bundle of type DOCUMENT.
 * The constructor stores the resources, the prescription identifier, the lastUpdated date and a
 * base URL. createBundle then sets the id, profile, identifier, type and timestamp and adds one
 * entry per resource. Composition, MedicationRequest and Medication are always added and must not
 * be null, while the other resources are skipped when null. Each entry's fullUrl is the base URL
 * followed by the resource type, a slash and the resource id.
 */
package com.dalmeto.eRezeptServices;

import java.util.Date;
import java.util.UUID;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Composition;
import org.hl7.fhir.r4.model.Coverage;
import org.hl7.fhir.r4.model.Medication;
import org.hl7.fhir.r4.model.MedicationRequest;
import org.hl7.fhir.r4.model.Organization;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Practitioner;
import org.hl7.fhir.r4.model.PractitionerRole;
import org.hl7.fhir.r4.model.SupplyRequest;

public class ERezeptBundle {

	/**
	 * Prefix for every entry fullUrl; it is joined without a separator, so it must end in its own
	 * slash.
	 */
	private String basisURL;
	private Bundle bundle;
	private String identifier;
	private Date lastUpdated;

	private Composition eRezeptComposition;

	private MedicationRequest eRezeptPrescription;
	private Medication eRezeptMedication;

	private Patient eRezeptPatient;
	private Organization eRezeptOrganization;
	private PractitionerRole eRezeptASVTeamnummer;
	private SupplyRequest eRezeptPracticeSupply;

	private Coverage eRezeptCoverage;
	private Practitioner eRezeptArzt;
	private Practitioner eRezeptAttester;


	public ERezeptBundle(String identifier, Date lastUpdated,
						 Composition eRezeptComposition, MedicationRequest eRezeptPrescription,
						 Medication eRezeptMedication, Patient eRezeptPatient, Practitioner eRezeptArzt,
						 Practitioner eRezeptAttester, Organization eRezeptOrganization,
						 Coverage eRezeptCoverage, PractitionerRole eRezeptASVTeamnummer,
						 SupplyRequest eRezeptPracticeSupply, String basisURL) {
		super();
		this.identifier = identifier;
		this.lastUpdated = lastUpdated;

		this.eRezeptComposition = eRezeptComposition;

		this.eRezeptPrescription = eRezeptPrescription;
		this.eRezeptMedication = eRezeptMedication;
		this.eRezeptPatient = eRezeptPatient;
		this.eRezeptOrganization = eRezeptOrganization;
		this.eRezeptASVTeamnummer = eRezeptASVTeamnummer;
		this.eRezeptPracticeSupply = eRezeptPracticeSupply;
		this.eRezeptCoverage = eRezeptCoverage;
		this.eRezeptArzt = eRezeptArzt;
		this.eRezeptAttester = eRezeptAttester;
		this.bundle = new Bundle();
		this.basisURL = basisURL;
	}

	/**
     * Baut aus den übergebenen Ressourcen ein FHIR-Bundle vom Typ DOCUMENT.
     *
     * @return das erstellte Bundle
     */
    public Bundle createBundle(){
		// Every step runs on the same bundle, so a second call appends the entries and the profile
		// again and replaces the id and timestamp.
		convertId();
		convertMeta();
		convertIdentifier();
		convertType();
		convertTimestamp();
		convertEntry();
        convertSignature();
        
        return bundle;
	}

    
    private void convertId (){
        // A fresh random UUID is used as the logical id, unrelated to the prescription identifier.
        bundle.setId(UUID.randomUUID().toString());
    }
    
    private void convertMeta() {
        bundle.getMeta().addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_ERP_Bundle|1.0.1");
        // lastUpdated comes from the caller, while the timestamp is taken at build time, so the
        // two values can differ.
        bundle.getMeta().setLastUpdated(lastUpdated);
    }
    
	private void convertIdentifier () {
		 // The caller's identifier string is stored unchanged under the prescription ID naming
		 // system.
		 bundle.getIdentifier().setSystem("https://gematik.de/fhir/NamingSystem/PrescriptionID").setValue(this.identifier);
	}
	
	
	private void convertType() {
		this.bundle.setType(Bundle.BundleType.DOCUMENT);
	}
	
	private void convertTimestamp() {
		//jetzt
		this.bundle.setTimestamp(new Date());
	}
	
	private void convertEntry() {
		// The Composition goes in as the first entry, as FHIR requires for document bundles. For
		// example, base "B/" and id "c1" give the fullUrl "B/Composition/c1".
		bundle.addEntry().setFullUrl(basisURL + "Composition/" + eRezeptComposition.getId()).setResource(eRezeptComposition);
		bundle.addEntry().setFullUrl(basisURL + "MedicationRequest/" + eRezeptPrescription.getId()).setResource(eRezeptPrescription);		
		bundle.addEntry().setFullUrl(basisURL + "Medication/" + eRezeptMedication.getId()).setResource(eRezeptMedication);
		
		// Optional resources are added only when present, in a fixed order: patient, prescriber,
		// attester, organization, coverage, role, supply request.
		if (eRezeptPatient != null) {
			bundle.addEntry().setFullUrl(basisURL + "Patient/" + eRezeptPatient.getId()).setResource(eRezeptPatient);
		}
		if (eRezeptArzt != null) {
			// The prescriber and the attester both use the Practitioner path, so if they share an
			// id the bundle holds two entries with the same fullUrl.
			bundle.addEntry().setFullUrl(basisURL + "Practitioner/" + eRezeptArzt.getId()).setResource(eRezeptArzt);
		}
		if (eRezeptAttester != null) {
			bundle.addEntry().setFullUrl(basisURL + "Practitioner/" + eRezeptAttester.getId()).setResource(eRezeptAttester);
		}
		
		if (eRezeptOrganization != null) {
			bundle.addEntry().setFullUrl(basisURL + "Organization/" + eRezeptOrganization.getId()).setResource(eRezeptOrganization);
		}
		
		if (eRezeptCoverage != null) {
			bundle.addEntry().setFullUrl(basisURL + "Coverage/" + eRezeptCoverage.getId()).setResource(eRezeptCoverage);
		}
		
		if (eRezeptASVTeamnummer != null) {
			bundle.addEntry().setFullUrl(basisURL + "PractitionerRole/" + eRezeptASVTeamnummer.getId()).setResource(eRezeptASVTeamnummer);
		}
		
		if (eRezeptPracticeSupply != null) {
			bundle.addEntry().setFullUrl(basisURL + "SupplyRequest/" + eRezeptPracticeSupply.getId()).setResource(eRezeptPracticeSupply);
		}
		
	}
	
	private void convertSignature() {
		//not implemented
	}
}
