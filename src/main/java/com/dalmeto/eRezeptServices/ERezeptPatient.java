/*
 * Turns flat patient data into a FHIR R4 Patient. The constructor stores the values and creates
 * one empty Patient. createPatient then runs private steps that set id, profile, identifier, name,
 * birth date and address on that shared object and returns it. Because the steps only add, a
 * second call on the same instance would append a second identifier, name and address.
 */
package com.dalmeto.eRezeptServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.StringType;

public class ERezeptPatient {

	/**
	 * Becomes the resource id, so it must be non-null when createPatient runs.
	 */
	private Long patientIdent;
	private boolean isPrivatpatient;
	private String versichertennummer;
	private String vorname;
	private String nachname;
	private String namenszusatz;
	private String vorsatzwort;
	private String titel;
	private Date geburtsDatum;
	private String strasse;
	private String hausnummer;
	private String anschriftzusatz;
	private String plz;
	private String ort;
	private String land;

	private Patient fhirPatient;

	/**
	 * The Boolean argument is unboxed when assigned, so passing null throws a NullPointerException
	 * here.
	 */
	public ERezeptPatient(Long patientIdent, Boolean isPrivatpatient, String versichertennummer, String vorname, String nachname, String namenszusatz, String vorsatzwort, String titel,
			Date geburtsDatum, String strasse, String hausnummer, String anschriftzusatz, String plz, String ort, String land) {
		super();
		this.patientIdent = patientIdent;
		this.isPrivatpatient = isPrivatpatient;
		this.versichertennummer = versichertennummer;
		this.vorname = vorname;
		this.nachname = nachname;
		this.namenszusatz = namenszusatz;
		this.vorsatzwort = vorsatzwort;
		this.titel = titel;
		this.geburtsDatum = geburtsDatum;
		this.strasse = strasse;
		this.hausnummer = hausnummer;
		this.anschriftzusatz = anschriftzusatz;
		this.plz = plz;
		this.ort = ort;
		this.land = land;
		this.fhirPatient = new Patient();
	}

	public Patient createPatient() {
		convertId();
		convertMeta();
		convertIdentifier();
		convertName();
		convertBirthdate();
		convertAddress();
		return fhirPatient;
	}

	private void convertId() {
		this.fhirPatient.setId(patientIdent.toString());

	}

	private void convertMeta() {
		this.fhirPatient.getMeta().addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_FOR_Patient|1.0.3");

	}

	private void convertIdentifier() {
		// Both branches use the same kvid-10 system and the same number. Only the type code
		// differs: "GKV" for statutory, "PKV" for private.
		if (!isPrivatpatient) {
			Identifier gkvIdentifier = new Identifier();
			gkvIdentifier.setSystem("http://fhir.de/NamingSystem/gkv/kvid-10");
			gkvIdentifier.setValue(versichertennummer);
			gkvIdentifier.setType(new CodeableConcept().addCoding(new Coding().setSystem("http://fhir.de/CodeSystem/identifier-type-de-basis").setCode("GKV")));
			this.fhirPatient.addIdentifier(gkvIdentifier);
		} else {
			Identifier privatIdentifier = new Identifier();
			privatIdentifier.setSystem("http://fhir.de/NamingSystem/gkv/kvid-10");
			privatIdentifier.setValue(versichertennummer);
			privatIdentifier.setType(new CodeableConcept().addCoding(new Coding().setSystem("http://fhir.de/CodeSystem/identifier-type-de-basis").setCode("PKV")));
			this.fhirPatient.addIdentifier(privatIdentifier);
		}
	}

	private void convertName() {
		HumanName name = new HumanName();
		name.setUse(HumanName.NameUse.OFFICIAL);
		if (!StringUtil.isNullOrEmpty(vorname)) {
			// Splits on single spaces, so "Anna Maria" gives two given names. Double spaces would
			// produce an empty given entry.
			String[] givens = vorname.split(" ");
			for (String given : givens) {
				name.addGiven(given);
			}
		}

		List<String> nameList = new ArrayList<>();
		// The family element is created even when every name part is empty; it then holds an empty
		// string.
		StringType family = name.getFamilyElement();
		// The parts are joined in a fixed order: suffix, prefix word, surname. "Graf", "von" and
		// "Beispiel" give "Graf von Beispiel". Each part also goes into its own extension, so the
		// joined text can be taken apart again.
		if (!StringUtil.isNullOrEmpty(namenszusatz)) {
			family.addExtension("http://fhir.de/StructureDefinition/humanname-namenszusatz", new StringType(namenszusatz));
			nameList.add(namenszusatz);
		}
		if (!StringUtil.isNullOrEmpty(vorsatzwort)) {
			family.addExtension("http://hl7.org/fhir/StructureDefinition/humanname-own-prefix", new StringType(vorsatzwort));
			nameList.add(vorsatzwort);
		}
		if (!StringUtil.isNullOrEmpty(nachname)) {
			family.addExtension("http://hl7.org/fhir/StructureDefinition/humanname-own-name", new StringType(nachname));
			nameList.add(nachname);
		}
		family.setValue(String.join(" ", nameList));

		if (!StringUtil.isNullOrEmpty(titel)) {
			StringType prefix = name.addPrefixElement();
			prefix.setValue(titel);
			// The qualifier "AC" marks the prefix as an academic title rather than some other
			// prefix.
			prefix.addExtension("http://hl7.org/fhir/StructureDefinition/iso21090-EN-qualifier", new CodeType("AC"));
		}

		this.fhirPatient.addName(name);

	}

	private void convertBirthdate() {
		this.fhirPatient.setBirthDate(geburtsDatum);
	}

	private void convertAddress() {
		Address adr = new Address();
		adr.setType(Address.AddressType.BOTH);
		// Both line elements are always created, so the address always has two lines. The second
		// is an empty string when there is no address addition.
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
		if (!StringUtil.isNullOrEmpty(anschriftzusatz)) {
			lineZusatzComps.add(anschriftzusatz);
		}

		// The street comes before the house number, so "Hauptstraße" and "5" give "Hauptstraße 5".
		// If one is missing, the other stands alone.
		line.setValue(String.join(" ", lineComps));
		lineZusatz.setValue(String.join(" ", lineZusatzComps));

		// These extensions are attached to the line element after its text has been set, repeating
		// each part in a structured form.
		if (!StringUtil.isNullOrEmpty(hausnummer)) {
			line.addExtension("http://hl7.org/fhir/StructureDefinition/iso21090-ADXP-houseNumber", new StringType(hausnummer));
		}
		if (!StringUtil.isNullOrEmpty(strasse)) {
			line.addExtension("http://hl7.org/fhir/StructureDefinition/iso21090-ADXP-streetName", new StringType(strasse));
		}
		if (!StringUtil.isNullOrEmpty(anschriftzusatz)) {
			lineZusatz.addExtension("http://hl7.org/fhir/StructureDefinition/iso21090-ADXP-additionalLocator", new StringType(anschriftzusatz));
		}
		// City, postal code and country are set only when non-empty; otherwise those fields stay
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
		this.fhirPatient.addAddress(adr);
	}
}
