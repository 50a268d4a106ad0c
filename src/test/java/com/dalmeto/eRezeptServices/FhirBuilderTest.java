/*
 * Checks each builder that turns plain values into FHIR R4 resources: patient, doctor, practice
 * site, coverage, the three medication kinds, prescription, practice supply, ASV team number,
 * bundle and task. The helpers patient, arzt and pzn give fixed resources with IDs 42 and 7 that
 * other tests reuse as referenced parts. Every reference or fullUrl is expected as BASIS plus
 * "Type/id", except the supply request's item reference.
 */
package com.dalmeto.eRezeptServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Composition;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.Coverage;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Medication;
import org.hl7.fhir.r4.model.MedicationRequest;
import org.hl7.fhir.r4.model.Organization;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Practitioner;
import org.hl7.fhir.r4.model.PractitionerRole;
import org.hl7.fhir.r4.model.Ratio;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.SupplyRequest;
import org.junit.jupiter.api.Test;

import ca.uhn.fhir.model.api.TemporalPrecisionEnum;

class FhirBuilderTest {

	/**
	 * The prefix expected in front of every reference or fullUrl, for example BASIS +
	 * "Patient/42".
	 */
	private static final String BASIS = "https://e-rezept.example/";

	/**
	 * privat picks the identifier type: false gives GKV and true gives PKV.
	 */
	private static Patient patient(boolean privat) {
		return new ERezeptPatient(42L, privat, "A123456789", "Anna Maria", "Stein", "Graf", "von", "Dr.", new Date(0),
				"Hauptstraße", "5", "Hinterhaus", "12345", "Berlin", "D").createPatient();
	}

	/**
	 * The doctor's own ID is 7. abrechnungAuf and qualificationType control which qualification
	 * code is chosen.
	 */
	private static Practitioner arzt(Long abrechnungAuf, String qualificationType) {
		return new ERezeptArzt(7L, abrechnungAuf, "123456628", "Hans", "Berg", null, null, null, qualificationType, "Innere Medizin").createArzt();
	}

	private static Medication pzn() {
		return new MedicationPZN("00", false, "N1", "04773414", "Ibuprofen 400", "TAB", 20L, "St").createMedication();
	}

	/**
	 * Returns the Coding code of the first extension with this URL. If there is none, Optional.get
	 * throws NoSuchElementException.
	 */
	private static String extensionCode(List<Extension> extensions, String url) {
		return ((Coding) extensions.stream().filter(e -> e.getUrl().equals(url)).findFirst().get().getValue()).getCode();
	}

	@Test
	void patientNamenAdresseUndVersichertenart() {
		Patient p = patient(false);
		assertEquals("42", p.getIdElement().getIdPart());
		assertEquals("GKV", p.getIdentifierFirstRep().getType().getCodingFirstRep().getCode());
		assertEquals("http://fhir.de/NamingSystem/gkv/kvid-10", p.getIdentifierFirstRep().getSystem());
		assertEquals("PKV", patient(true).getIdentifierFirstRep().getType().getCodingFirstRep().getCode());

		HumanName name = p.getNameFirstRep();
		// The given-name string is split at the space into two given names.
		assertEquals(List.of("Anna", "Maria"), name.getGiven().stream().map(StringType::getValue).collect(Collectors.toList()));
		// The family name combines Namenszusatz, prefix and name in that order, and each part is
		// also kept in its own extension.
		assertEquals("Graf von Stein", name.getFamily());
		assertEquals("Graf", name.getFamilyElement().getExtensionByUrl("http://fhir.de/StructureDefinition/humanname-namenszusatz").getValue().primitiveValue());
		assertEquals("von", name.getFamilyElement().getExtensionByUrl("http://hl7.org/fhir/StructureDefinition/humanname-own-prefix").getValue().primitiveValue());
		assertEquals("Stein", name.getFamilyElement().getExtensionByUrl("http://hl7.org/fhir/StructureDefinition/humanname-own-name").getValue().primitiveValue());
		assertEquals("Dr.", name.getPrefix().get(0).getValue());
		// The title prefix is marked with the qualifier code AC.
		assertEquals("AC", ((CodeType) name.getPrefix().get(0).getExtensionByUrl("http://hl7.org/fhir/StructureDefinition/iso21090-EN-qualifier").getValue()).getValue());

		Address adresse = p.getAddressFirstRep();
		// Street and house number are joined into the first line, with the number also in an
		// extension; the address addition becomes the second line.
		assertEquals("Hauptstraße 5", adresse.getLine().get(0).getValue());
		assertEquals("5", adresse.getLine().get(0).getExtensionByUrl("http://hl7.org/fhir/StructureDefinition/iso21090-ADXP-houseNumber").getValue().primitiveValue());
		assertEquals("Hinterhaus", adresse.getLine().get(1).getValue());
		assertEquals("12345", adresse.getPostalCode());
		assertEquals("Berlin", adresse.getCity());
	}

	@Test
	void arztQualifikationNurBeiAbrechnungFuerEinenAnderenArzt() {
		// The code is "00" unless abrechnungAuf is set, differs from the doctor's own ID 7, and
		// qualificationType is not null: (8L, "03") gives "03", while (7L, "03") and (8L, null)
		// give "00".
		assertEquals("00", arzt(null, "03").getQualification().get(0).getCode().getCodingFirstRep().getCode());
		assertEquals("00", arzt(7L, "03").getQualification().get(0).getCode().getCodingFirstRep().getCode());
		assertEquals("00", arzt(8L, null).getQualification().get(0).getCode().getCodingFirstRep().getCode());
		Practitioner vertretung = arzt(8L, "03");
		assertEquals("03", vertretung.getQualification().get(0).getCode().getCodingFirstRep().getCode());
		assertEquals("Innere Medizin", vertretung.getQualification().get(1).getCode().getText());
		assertEquals("123456628", vertretung.getIdentifierFirstRep().getValue());
		assertEquals("Berg", vertretung.getNameFirstRep().getFamily());
	}

	@Test
	void betriebsstaetteNurNichtLeereKontakteInDerReihenfolge() {
		// The empty fax entry is dropped, so only phone and e-mail remain, in that order. A null
		// country leaves the address without a country.
		Organization o = new ERezeptBetriebsstaette(3L, "031234567", "Praxis", "030 123", "", "info@praxis.de", "Weg", "1", "10115", "Berlin", null).createOrganization();
		assertEquals(List.of(ContactPoint.ContactPointSystem.PHONE, ContactPoint.ContactPointSystem.EMAIL),
				o.getTelecom().stream().map(ContactPoint::getSystem).collect(Collectors.toList()));
		assertEquals("031234567", o.getIdentifierFirstRep().getValue());
		assertEquals("Weg 1", o.getAddressFirstRep().getLine().get(0).getValue());
		assertFalse(o.getAddressFirstRep().hasCountry());
		// With every value null, the telecom list is empty.
		assertTrue(new ERezeptBetriebsstaette(3L, null, null, null, null, null, null, null, null, null, null).createOrganization().getTelecom().isEmpty());
	}

	@Test
	void coverageFallbacksUndGueltigkeit() {
		// Null or empty codes fall back to "00". "20251231" is read as 2025-12-31 with DAY
		// precision, and the beneficiary refers to Patient/42 under BASIS.
		Coverage c = new ERezeptCoverage(null, "", "1", "109500969", "20251231", null, patient(false), BASIS, "Test BKK").createCoverage();
		List<Extension> ext = c.getExtension();
		assertEquals("00", extensionCode(ext, "http://fhir.de/StructureDefinition/gkv/besondere-personengruppe"));
		assertEquals("00", extensionCode(ext, "http://fhir.de/StructureDefinition/gkv/dmp-kennzeichen"));
		assertEquals("00", extensionCode(ext, "http://fhir.de/StructureDefinition/gkv/wop"));
		assertEquals("1", extensionCode(ext, "http://fhir.de/StructureDefinition/gkv/versichertenart"));
		assertEquals("2025-12-31", c.getPeriod().getEndElement().getValueAsString());
		assertEquals(TemporalPrecisionEnum.DAY, c.getPeriod().getEndElement().getPrecision());
		assertEquals(BASIS + "Patient/42", c.getBeneficiary().getReference());
		assertEquals("109500969", c.getPayorFirstRep().getIdentifier().getValue());
		assertEquals("Test BKK", c.getPayorFirstRep().getDisplay());

		// "31.12.2025" does not produce a period and a null patient gives no beneficiary, while
		// the explicit group code "4" is kept.
		Coverage ohne = new ERezeptCoverage("1", "4", "3", "1", "31.12.2025", "38", null, BASIS, null).createCoverage();
		assertFalse(ohne.hasPeriod());
		assertFalse(ohne.hasBeneficiary());
		assertEquals("4", extensionCode(ohne.getExtension(), "http://fhir.de/StructureDefinition/gkv/besondere-personengruppe"));
	}

	@Test
	void medicationPznMitPznUndDarreichungsformCode() {
		Medication m = pzn();
		assertEquals("http://fhir.de/CodeSystem/ifa/pzn", m.getCode().getCodingFirstRep().getSystem());
		assertEquals("04773414", m.getCode().getCodingFirstRep().getCode());
		assertEquals("Ibuprofen 400", m.getCode().getText());
		assertEquals("https://fhir.kbv.de/CodeSystem/KBV_CS_SFHIR_KBV_DARREICHUNGSFORM", m.getForm().getCodingFirstRep().getSystem());
		assertEquals("TAB", m.getForm().getCodingFirstRep().getCode());
		// The pack size 20 becomes the ratio 20/1.
		assertEquals(20, m.getAmount().getNumerator().getValue().intValue());
		assertEquals(1, m.getAmount().getDenominator().getValue().intValue());
	}

	@Test
	void medicationIngredientWirkstaerkeAlsVerhaeltnis() {
		// "500 mg" is split into numerator 500 with unit mg over denominator 1, and the medication
		// code is "wirkstoff".
		Medication m = new MedicationIngredient("00", false, "N1", "Tabletten", 20L, "St", "Ibuprofen", "22686", "500 mg").createMedication();
		Ratio staerke = m.getIngredientFirstRep().getStrength();
		assertEquals(500, staerke.getNumerator().getValue().intValue());
		assertEquals("mg", staerke.getNumerator().getUnit());
		assertEquals(1, staerke.getDenominator().getValue().intValue());
		assertEquals("22686", m.getIngredientFirstRep().getItemCodeableConcept().getCodingFirstRep().getCode());
		assertEquals("Ibuprofen", m.getIngredientFirstRep().getItemCodeableConcept().getText());
		assertEquals("wirkstoff", m.getCode().getCodingFirstRep().getCode());
		assertEquals("Tabletten", m.getForm().getText());
		Ratio dezimal = new MedicationIngredient("00", false, "N1", "Tabletten", 20L, "St", "Salbutamol", "20283", "2.5 mg").createMedication()
				.getIngredientFirstRep().getStrength();
		// toPlainString shows the decimal strength is kept as 2.5, not rounded to an integer.
		assertEquals("2.5", dezimal.getNumerator().getValue().toPlainString());
	}

	@Test
	void medicationFreitextMitTextUndFreitextCoding() {
		Medication m = new MedicationFreitext("00", true, "Metformin 850mg Tabletten N3", "Tabletten").createMedication();
		assertEquals("freitext", m.getCode().getCodingFirstRep().getCode());
		assertEquals("Metformin 850mg Tabletten N3", m.getCode().getText());
		assertEquals("Tabletten", m.getForm().getText());
		// Free text sets only the form's text and adds no coding.
		assertFalse(m.getForm().hasCoding());
	}

	/**
	 * A prescription numbered 2 of 4, with a period from Date(0) to one day later (86,400,000 ms),
	 * and null in the insurance position.
	 */
	private static MedicationRequest verordnung(String unfall, boolean mehrfach, Patient patient, Medication med) {
		return new ErezeptPrescription("0", false, false, unfall, "", new Date(0), mehrfach, 2L, 4L, new Date(0), new Date(86_400_000L),
				new Date(), "Hinweis", true, "1-0-1", 2L, true, patient, arzt(null, null), null, med, BASIS).createMedicationRequest();
	}

	@Test
	void prescriptionUnfallMehrfachverordnungUndReferenzen() {
		Medication med = pzn();
		MedicationRequest ohne = verordnung(null, false, patient(false), med);
		// A null accident code adds no accident extension at all.
		assertNull(ohne.getExtensionByUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_Accident"));
		Extension einfach = ohne.getExtensionByUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_Multiple_Prescription");
		// A single prescription still gets the multiple-prescription extension, holding only
		// "Kennzeichen".
		assertEquals(1, einfach.getExtension().size());
		assertEquals("Kennzeichen", einfach.getExtension().get(0).getUrl());
		assertEquals(BASIS + "Medication/" + med.getId(), ohne.getMedicationReference().getReference());
		assertEquals(BASIS + "Patient/42", ohne.getSubject().getReference());
		assertEquals(BASIS + "Practitioner/7", ohne.getRequester().getReference());
		assertFalse(ohne.hasInsurance());

		// Accident "1" adds unfallkennzeichen and unfalltag in that order. Multiple true adds
		// Nummerierung as the ratio 2/4 and Zeitraum as a Period, and a null patient leaves no
		// subject.
		MedicationRequest mit = verordnung("1", true, null, med);
		Extension unfall = mit.getExtensionByUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_Accident");
		assertEquals(List.of("unfallkennzeichen", "unfalltag"), unfall.getExtension().stream().map(Extension::getUrl).collect(Collectors.toList()));
		Extension mehrfach = mit.getExtensionByUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_Multiple_Prescription");
		Ratio nummer = (Ratio) mehrfach.getExtensionByUrl("Nummerierung").getValue();
		assertEquals(2, nummer.getNumerator().getValue().intValue());
		assertEquals(4, nummer.getDenominator().getValue().intValue());
		assertTrue(mehrfach.getExtensionByUrl("Zeitraum").getValue() instanceof org.hl7.fhir.r4.model.Period);
		assertFalse(mit.hasSubject());
		// A missing insurance reference does not throw; it is recorded as the single entry in
		// getFehlerListe.
		ErezeptPrescription ohneVersicherung = new ErezeptPrescription("0", false, false, null, null, null, false, null, null, null, null,
				new Date(), null, true, "1-0-1", 1L, true, patient(false), arzt(null, null), null, med, BASIS);
		ohneVersicherung.createMedicationRequest();
		assertEquals(List.of("keine insuranceRef gegeben"), ohneVersicherung.getFehlerListe());
	}

	@Test
	void practiceSupplyKostentraegertypSystem() {
		Medication med = pzn();
		// The payor type UK selects the KBV payor-type system, while GKV below selects
		// versicherungsart-de-basis.
		SupplyRequest uk = new ERezeptPracticeSupply("120391234", "Unfallkasse", "UK", 3L, new Date(), arzt(null, null), med, BASIS).createSupplyRequest();
		Extension payor = uk.getExtensionByUrl("https://fhir.kbv.de/StructureDefinition/KBV_EX_ERP_PracticeSupply_Payor");
		assertEquals(1, uk.getExtension().size());
		assertEquals(List.of("ik", "name", "kostentraegertyp"), payor.getExtension().stream().map(Extension::getUrl).collect(Collectors.toList()));
		assertEquals("https://fhir.kbv.de/CodeSystem/KBV_CS_FOR_Payor_Type_KBV", ((Coding) payor.getExtensionByUrl("kostentraegertyp").getValue()).getSystem());
		// Unlike the requester, the item reference has no BASIS prefix.
		assertEquals("Medication/" + med.getId(), uk.getItemReference().getReference());
		assertEquals(BASIS + "Practitioner/7", uk.getRequester().getReference());
		assertEquals(3, uk.getQuantity().getValue().intValue());
		SupplyRequest gkv = new ERezeptPracticeSupply("109500969", "BKK", "GKV", 1L, new Date(), null, med, BASIS).createSupplyRequest();
		assertEquals("http://fhir.de/CodeSystem/versicherungsart-de-basis", ((Coding) gkv.getExtension().get(0).getExtensionByUrl("kostentraegertyp").getValue()).getSystem());
		// A null doctor leaves the request without a requester.
		assertFalse(gkv.hasRequester());
	}

	@Test
	void asvTeamnummerMitArztReferenz() {
		PractitionerRole rolle = new ERezeptASVTeamnummer(BASIS, 42L, "003456789").createASVTeamnummer();
		assertEquals(BASIS + "Practitioner/42", rolle.getPractitioner().getReference());
		assertEquals("http://fhir.de/NamingSystem/asv/teamnummer", rolle.getOrganization().getIdentifier().getSystem());
		assertEquals("003456789", rolle.getOrganization().getIdentifier().getValue());
	}

	@Test
	void bundleCompositionZuerstUndOptionaleEintraegeNurWennGegeben() {
		Composition composition = new Composition();
		composition.setId("c1");
		Medication med = pzn();
		MedicationRequest verordnung = verordnung(null, false, patient(false), med);
		Patient patient = patient(false);
		SupplyRequest sprechstundenbedarf = new ERezeptPracticeSupply("109500969", "BKK", "GKV", 1L, new Date(), null, med, BASIS).createSupplyRequest();
		// The five nulls add no entries, so the bundle holds composition, prescription,
		// medication, patient, doctor and supply request, in that order.
		Bundle b = new ERezeptBundle("160.000.000.000.001.05", new Date(), composition, verordnung, med, patient, arzt(null, null), null,
				null, null, null, sprechstundenbedarf, BASIS).createBundle();
		assertEquals(Bundle.BundleType.DOCUMENT, b.getType());
		assertEquals("160.000.000.000.001.05", b.getIdentifier().getValue());
		assertEquals(List.of(BASIS + "Composition/c1", BASIS + "MedicationRequest/" + verordnung.getId(), BASIS + "Medication/" + med.getId(),
				BASIS + "Patient/42", BASIS + "Practitioner/7", BASIS + "SupplyRequest/" + sprechstundenbedarf.getId()), b.getEntry().stream().map(Bundle.BundleEntryComponent::getFullUrl).collect(Collectors.toList()));
		assertTrue(b.getEntry().get(0).getResource() instanceof Composition);
	}

	@Test
	void taskAusTextWirdAngelegt() {
		assertNotNull(new ERezeptTask("<Task xmlns=\"http://hl7.org/fhir\"/>").createTask());
	}
}
