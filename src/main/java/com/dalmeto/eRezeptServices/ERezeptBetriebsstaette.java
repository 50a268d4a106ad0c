/*
 * Turns a practice site's data into a FHIR R4 Organization with a KBV profile, a BSNR identifier,
 * a name, contact points and one postal address. The constructor stores the values and creates an
 * empty Organization, which createOrganization fills step by step and returns. Contact and address
 * parts that are null or empty are left out rather than written as blank elements.
 */
package com.dalmeto.eRezeptServices;

import java.util.ArrayList;
import java.util.List;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Organization;
import org.hl7.fhir.r4.model.StringType;

public class ERezeptBetriebsstaette {
	
	private Long betriebsstaettenIdent;
	private String bsnr;
	private String name;
	private String telefon;
	private String fax; 
	private String email;
	private String strasse;
	private String hausnummer;
	private String plz;
	private String ort;
	private String land;
	/**
	 * The one instance that every convert step writes into and that createOrganization returns.
	 */
	private Organization organization;
	
	public ERezeptBetriebsstaette (Long betriebsstaettenIdent, String bsnr, String name, String telefon, String fax, String email, String strasse,
			String hausnummer, String plz, String ort, String land) {
		
		this.betriebsstaettenIdent = betriebsstaettenIdent;
		this.bsnr = bsnr;
		this.name = name;
		this.telefon = telefon;
		this.fax = fax;
		this.email = email;
		this.strasse = strasse;
		this.hausnummer = hausnummer;
		this.plz = plz;
		this.ort = ort;
		this.land = land;
		this.organization = new Organization();
		
	}
	
	public Organization createOrganization() {
		
		convertId();
		convertMeta();
		convertExtension();
		convertIdentifier();
		convertName();
		convertTelecom();
		convertAddress();
		
		return organization;
	}
	
	private void convertId() {
		// A null betriebsstaettenIdent throws a NullPointerException here, before any later step
		// runs.
		organization.setId(betriebsstaettenIdent.toString());
	}
	
	private void convertMeta() {
		organization.getMeta().addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_FOR_Organization|1.0.3");
	}
	
	private void convertExtension() {
		// not used
	}
	
	private void convertIdentifier () {
		Identifier bsnIdentifier = new Identifier();
		bsnIdentifier.setSystem("https://fhir.kbv.de/NamingSystem/KBV_NS_Base_BSNR");
		bsnIdentifier.setValue(this.bsnr);
		// The BSNR type coding comes from the HL7 v2 identifier type table, next to the KBV naming
		// system.
		bsnIdentifier.setType(new CodeableConcept().addCoding(new Coding().setSystem("http://terminology.hl7.org/CodeSystem/v2-0203").setCode("BSNR")));
		this.organization.addIdentifier(bsnIdentifier);
	}
	
	private void convertName() {
		this.organization.setName(this.name);
	}
	
	private void convertTelecom() {
		// setTelecom replaces the whole list, so the result keeps the order phone, fax, e-mail. If
		// all three are empty, the list is empty.
		List<ContactPoint> cps = new ArrayList<>();
		
		if (!StringUtil.isNullOrEmpty(telefon)) {
			cps.add(new ContactPoint().setSystem(ContactPoint.ContactPointSystem.PHONE).setValue(telefon));
		}
		if (!StringUtil.isNullOrEmpty(fax)) {
			cps.add(new ContactPoint().setSystem(ContactPoint.ContactPointSystem.FAX).setValue(fax));
		}
		if (!StringUtil.isNullOrEmpty(email)) {
			cps.add(new ContactPoint().setSystem(ContactPoint.ContactPointSystem.EMAIL).setValue(email));
		}		
		this.organization.setTelecom(cps);
	}
	
	private void convertAddress() {
		Address adr = new Address();
		// BOTH marks the address as both postal and physical.
		adr.setType(Address.AddressType.BOTH);
		// Both line elements are created before any value is set, so the street line is always the
		// first entry in the address lines.
		StringType line = adr.addLineElement();
		StringType lineZusatz = adr.addLineElement();
		List<String> lineComps = new ArrayList<>();
		List<String> lineZusatzComps = new ArrayList<>();
		
		if (!StringUtil.isNullOrEmpty(strasse)) {
			lineComps.add(strasse);
		}
		if (!StringUtil.isNullOrEmpty(hausnummer)) {
			lineComps.add(hausnummer);
		}
		// Street "Hauptstr." and number "12" give "Hauptstr. 12". When one part is missing, only
		// the other remains, with no stray space.
		line.setValue(String.join(" ", lineComps));
		lineZusatz.setValue(String.join(" ", lineZusatzComps));
		
		// The parts are also stored as extensions on the line, house number first and street
		// second, so readers can get them without parsing the joined text.
		if (!StringUtil.isNullOrEmpty(hausnummer)) {
			line.addExtension("http://hl7.org/fhir/StructureDefinition/iso21090-ADXP-houseNumber", new StringType(hausnummer));
		}
		if (!StringUtil.isNullOrEmpty(strasse)) {
			line.addExtension("http://hl7.org/fhir/StructureDefinition/iso21090-ADXP-streetName", new StringType(strasse));
		}
	
		// City, postal code and country are set only when non-empty, so otherwise the fields stay
		// absent.
		if (!StringUtil.isNullOrEmpty(ort)) {
			adr.setCity(ort);
		}
		if (!StringUtil.isNullOrEmpty(plz)) {
			adr.setPostalCode(plz);
		}
		if (!StringUtil.isNullOrEmpty(land)) {
			adr.setCountry(land);
		}
		
		this.organization.addAddress(adr);
	}

}
