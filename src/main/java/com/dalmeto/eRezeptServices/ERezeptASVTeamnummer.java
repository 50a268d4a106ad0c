/*
 * Builds a FHIR R4 PractitionerRole that links a user, referenced as a Practitioner under the base
 * URL, to an organization known only by its ASV team number. The constructor stores the inputs and
 * creates an empty role. createASVTeamnummer then fills in the id, profile, practitioner reference
 * and organization identifier on that one instance and returns it.
 */
package com.dalmeto.eRezeptServices;

import java.util.UUID;

import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.PractitionerRole;
import org.hl7.fhir.r4.model.Reference;

public class ERezeptASVTeamnummer {
	
	private String basisURL;
	private String asvTeamnummer;
	private PractitionerRole practitionerRole;
	private Long nutzerIdent;
	
	public ERezeptASVTeamnummer (String basisURL, Long nutzerIdent, String asvTeamnummer) {
		this.basisURL = basisURL;
		this.asvTeamnummer = asvTeamnummer;
		this.practitionerRole = new PractitionerRole();
		this.nutzerIdent = nutzerIdent;
	}
	
	/**
	 * Each call writes into the same held instance, so a second call gives it a new random id and
	 * appends the profile a second time.
	 */
	public PractitionerRole createASVTeamnummer () {
		convertId();
		convertMeta();
		convertPractitioner();
		convertOrganization();
		
		return practitionerRole;
	}
	
	private void convertId() { 
		// The id is a random UUID, so it changes with every call and does not depend on the
		// inputs.
		practitionerRole.setId(UUID.randomUUID().toString());		
	}
	
	private void convertMeta() { 
		practitionerRole.getMeta().addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_FOR_PractitionerRole|1.0.3");		
	}
	
	private void convertPractitioner() { 
		Reference nutzerRef = new Reference();
		// The reference is plain string concatenation, so the base must carry its own trailing
		// separator: base "B/" and ident 42 give "B/Practitioner/42". A null nutzerIdent throws a
		// NullPointerException here.
		nutzerRef.setReference(basisURL + "Practitioner/" + nutzerIdent.toString());
		practitionerRole.setPractitioner(nutzerRef);		
	}
	
	private void convertOrganization() {
		Identifier asvNummer = new Identifier();
		asvNummer.setSystem("http://fhir.de/NamingSystem/asv/teamnummer");
		asvNummer.setValue(asvTeamnummer);
		// The organization is given only by this identifier and has no resource reference.
		practitionerRole.getOrganization().setIdentifier(asvNummer);
	}

}
