/*
 * Builds a FHIR R4 SupplyRequest for supplies ordered by a practice. The constructor stores payor
 * data, pack count, issue date and references to a Practitioner and a Medication, and creates one
 * empty SupplyRequest. createSupplyRequest runs private steps in order that fill it, then returns
 * it. The steps append rather than replace, so each instance supports one build.
 */
package com.dalmeto.eRezeptServices;

import java.util.Date;
import java.util.UUID;

import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Medication;
import org.hl7.fhir.r4.model.Practitioner;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.SupplyRequest;

public class ERezeptPracticeSupply {

	private SupplyRequest supplyRequest;
	/**
	 * May be null; the requester is then left unset. medRef has no such check.
	 */
	private Practitioner arztRef;
	private Medication medRef;
	private String basisURL;
	private String kostentraegerIkNummer;
	private String bedruckungsname;
	private String kostentraegerTyp;
	private Long packungsanzahl;
	private Date austellungsdatum;

	public ERezeptPracticeSupply(String kostentraegerIkNummer, String bedruckungsname, String kostentraegerTyp, Long packungsanzahl, Date austellungsdatum, Practitioner arztRef,
			Medication medRef, String basisURL) {
		super();
		this.kostentraegerIkNummer = kostentraegerIkNummer;
		this.bedruckungsname = bedruckungsname;
		this.kostentraegerTyp = kostentraegerTyp;
		this.packungsanzahl = packungsanzahl;
		this.austellungsdatum = austellungsdatum;
		this.supplyRequest = new SupplyRequest();
		this.arztRef = arztRef;
		this.medRef = medRef;
		this.basisURL = basisURL;
	}

	public SupplyRequest createSupplyRequest() {
		convertId();
		convertMeta();
		convertExtension();
		convertItem();
		convertQuantity();
		convertAuthoredOn();
		convertRequester();
		return this.supplyRequest;
	}

	private void convertId() {
		this.supplyRequest.setId(UUID.randomUUID().toString());
	}

	private void convertMeta() {
		this.supplyRequest.getMeta().addProfile("https://fhir.kbv.de/StructureDefinition/KBV_PR_ERP_PracticeSupply|1.0.1");
	}

	/**
	 * The payor extension is attached first and its three sub-extensions are added afterwards.
	 * This works because the attached object is the same one that is later filled.
	 */
	private void convertExtension() {
		// ik, name and kostentraegertyp are the sub-extensions of the payor extension
		Extension payorExtension = new Extension();
		payorExtension.setUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_PracticeSupply_Payor");
		this.supplyRequest.getExtension().add(payorExtension);

		Extension ikExtension = new Extension();
		ikExtension.setUrl("ik");
		Identifier ikIdentifier = new Identifier();
		ikIdentifier.setSystem("http://fhir.de/NamingSystem/arge-ik/iknr");
		ikIdentifier.setValue(kostentraegerIkNummer);
		ikExtension.setValue(ikIdentifier);
		payorExtension.getExtension().add(ikExtension);

		Extension kostentraegerNameExtension = new Extension();
		kostentraegerNameExtension.setUrl("name");
		StringType nameType = new StringType();
		nameType.setValue(bedruckungsname);
		kostentraegerNameExtension.setValue(nameType);
		payorExtension.getExtension().add(kostentraegerNameExtension);

		Extension kostentraegerTypExtension = new Extension();
		Coding kostentraegerTypCode = new Coding();
		kostentraegerTypExtension.setUrl("kostentraegertyp");
		kostentraegerTypCode.setCode(kostentraegerTyp);
		// Equality is checked case-sensitively on a non-null value, so a null type throws here.
		// "UK" and "SKT" use the KBV payor-type system; any other code, such as "GKV", uses
		// versicherungsart-de-basis.
		if (kostentraegerTyp.equals("UK") || kostentraegerTyp.equals("SKT")) {
			kostentraegerTypCode.setSystem("https://fhir.kbv.de/CodeSystem/KBV_CS_FOR_Payor_Type_KBV");
		} else {
			kostentraegerTypCode.setSystem("http://fhir.de/CodeSystem/versicherungsart-de-basis");
		}
		kostentraegerTypExtension.setValue(kostentraegerTypCode);

		payorExtension.getExtension().add(kostentraegerTypExtension);

	}

	private void convertItem() {
		Reference itemRef = new Reference();
		// This reference is relative and has no basisURL prefix, unlike the requester reference.
		itemRef.setReference("Medication/" + this.medRef.getId());
		this.supplyRequest.setItem(itemRef);
	}

	private void convertQuantity() {
		// The Long count is unboxed into the long overload, so a null count throws. The unit is
		// the UCUM annotation {Package}, meaning the count is in packs.
		this.supplyRequest.getQuantity().setValue(packungsanzahl).setSystem("http://unitsofmeasure.org").setCode("{Package}");
	}

	private void convertAuthoredOn() {
		this.supplyRequest.setAuthoredOn(austellungsdatum);
	}

	private void convertRequester() {
		if (arztRef != null) {
			Reference requesterRef = new Reference();
			// The base is put directly before "Practitioner/"; with base "X/" and id "7", the
			// result is "X/Practitioner/7".
			requesterRef.setReference(basisURL + "Practitioner/" + arztRef.getId());
			this.supplyRequest.setRequester(requesterRef);
		}
	}

}
