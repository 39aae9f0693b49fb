/*
 * Holds the program's annotations and comments for one recording in an AnnotationData object,
 * which has an observable list and a set of user types, and reads and writes them as
 * annotations.xml through JAXB. Positions are record numbers, derived from microsecond times
 * through the data's sample period in nanoseconds. Annotations come in through add, either built
 * from time and colour values or parsed from a bracketed XML snippet that is checked, validated
 * against a bundled schema and unmarshalled before it is added. Deletion only flags items, and
 * flagged ones are removed from the list when the data is saved.
 */
package annotations;

import com.quarch.jfxutils.JavaFXUtilities;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class Annotations {
	private static final Logger LOGGER = LoggerFactory.getLogger(Annotations.class);
	/**
	 * Appended to fileBasePath with no separator between them, so a base path that names a folder
	 * has to end with one.
	 */
	public final static String annotationFileName = "annotations.xml";
	/**
	 * Empty by default, which makes the file name resolve against the working directory.
	 */
	private String fileBasePath = "";
	/**
	 * Instances built with the no-argument or path constructors work on the object returned by
	 * AnnotationData.getInstance(); the range constructor gives its instance a fresh one.
	 */
	private AnnotationData annotationData = AnnotationData.getInstance();

	public Annotations() {
	}

	/**
	 * Builds a view over part of another instance: the user-type object is assigned, not copied,
	 * so type changes show in both, and the list holds the same Annotation objects that getInRange
	 * returns from the base.
	 */
	public Annotations(Annotations baseAnnos, long startRecNo, long endRecNo) {
		annotationData = new AnnotationData();
		this.fileBasePath = baseAnnos.fileBasePath;
		annotationData.setSamplePeriod_nS(baseAnnos.annotationData.getSamplePeriod_nS());
		annotationData.lastModified = baseAnnos.annotationData.lastModified;
		annotationData.userTypes = baseAnnos.annotationData.userTypes;
		List<Annotation> annos = baseAnnos.getInRange(startRecNo, endRecNo);
		getObservableAnnotationList().addAll(annos);
	}

	/**
	 * Sets the sample period on the object from AnnotationData.getInstance(), so every instance
	 * working on that object sees it.
	 */
	public Annotations(String fileBasePath, long samplePeriod_nS) {
		this.fileBasePath = fileBasePath;
		annotationData.setSamplePeriod_nS(samplePeriod_nS);
	}

	/**
	 * Returns true only when the file exists and unmarshals. A missing file prints its path and
	 * returns false, and a JAXB error returns false with the current data untouched.
	 */
	public boolean loadFromFile() {
		boolean retVal = false;
		try {
			File file = new File(fileBasePath + annotationFileName);
			if (file.exists()) {
				JAXBContext jaxbContext = JAXBContext.newInstance(AnnotationData.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				AnnotationData newAnnotationData = (AnnotationData) jaxbUnmarshaller.unmarshal(file);
				// The list is replaced in place with setAll so bindings to it stay valid, while
				// user types are merged: loaded keys overwrite existing ones of the same name and
				// other existing keys are kept.
				annotationData.observableAnnotationList.setAll(newAnnotationData.observableAnnotationList);
				annotationData.userTypes.getUserTypeObjects().putAll(newAnnotationData.userTypes.getUserTypeObjects());
				annotationData.lastModified = newAnnotationData.lastModified;
				retVal = true;
			}else{
				System.out.println("File [" + file.getAbsolutePath() + "] not found");
			}
		}catch (JAXBException e) {
			retVal = false;
		}
		return retVal;
	}

	public boolean saveToFile() {
		return saveToFile(fileBasePath + annotationFileName);
	}

	public boolean saveToFile(String fullFilePath) {
		boolean retVal = true;
		try {
			// Flagged annotations are removed from the live list before writing, and they stay
			// removed even if marshalling then fails.
			prepareForSave();
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			//set time in xml file
			annotationData.lastModified = sdf.format(date);
			//set xml version
			annotationData.setAnnotationXMLVersion(1.0);
			JAXBContext jaxbContext = JAXBContext.newInstance(annotationData.getClass());
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			File annotationFile = new File(fullFilePath);
			jaxbMarshaller.marshal(annotationData, annotationFile);
		}catch (JAXBException e) {
			LOGGER.error("Unable to save file: " + fullFilePath, e);
			retVal = false;
		}
		return retVal;
	}

	private void prepareForSave() {
		if (annotationData.observableAnnotationList.isEmpty()) {
			return;
		}
		// Walks backwards so that removing index i does not shift the entries still to be visited.
		for (int i = annotationData.observableAnnotationList.size() - 1; i >= 0; i--) {
			//annotations flagged as deleted are only removed from the list here, when saving
			if (annotationData.observableAnnotationList.get(i).isDeleted()) {
				annotationData.observableAnnotationList.remove(i);
			}
		}
	}

	/**
	 * Both bounds are inclusive, and an annotation is kept when its start or its end falls in the
	 * range. One spanning the whole range, e.g. start 50 and end 300 against range 100 to 200, is
	 * left out. An end of -1, as the add-by-time methods set, only matches when minXRecNo is -1 or
	 * lower.
	 */
	public List<Annotation> getInRange(long minXRecNo, long maxXRecNo) {
		List<Annotation> retVal = new ArrayList<>();
		for (Annotation ano : annotationData.observableAnnotationList) {
			if (ano.getStartRecordNumber() >= minXRecNo && ano.getStartRecordNumber() <= maxXRecNo) {
				retVal.add(ano);
				//we can skip the next if as an annotation is only relevant if it starts OR ends in the time range
				continue;
			}
			if (ano.getEndRecordNumber() >= minXRecNo && ano.getEndRecordNumber() <= maxXRecNo) {
				retVal.add(ano);
			}
		}
		return retVal;
	}

	public ObservableList<Annotation> getAnnotationList() {
		return annotationData.observableAnnotationList;
	}

	/**
	 * With includeComments true the live list itself is returned. With false, a new list holds
	 * only ANNOTATION entries, so changes made to it do not reach the stored data.
	 */
	public ObservableList<Annotation> getAnnotationList(boolean includeComments) {
		ObservableList<Annotation> retList = annotationData.observableAnnotationList;
		if (!includeComments) {
			ObservableList<Annotation> temp = FXCollections.observableArrayList();
			for (Annotation a : retList) {
				AnnotationTypes annoType = a.getAnnotationType();
				if (annoType.name().equals("ANNOTATION")) {
					temp.add(a);
				}
			}
			retList = temp;
		}
		return retList;
	}

	/**
	 * Always returns a new list, so adding to it or removing from it leaves the stored annotations
	 * unchanged.
	 */
	public ObservableList<Annotation> getCommentList() {
		ObservableList<Annotation> retList = FXCollections.observableArrayList();
		for (Annotation a : annotationData.observableAnnotationList) {
			AnnotationTypes annoType = a.getAnnotationType();
			if (annoType == AnnotationTypes.COMMENT) {
				retList.add(a);
			}
		}
		return retList;
	}


	public ObservableList<Annotation> getObservableAnnotationList() {
		return annotationData.observableAnnotationList;
	}

	/**
	 * Returns an unmodifiable list ordered by start record; the sort is stable, so equal starts
	 * keep their list order.
	 */
	public List<Annotation> getSortedAnnotationList() {
		return getAnnotationList().stream().sorted(Comparator.comparing(Annotation::getStartRecordNumber)).toList();
	}

	public List<Annotation> getSortedAnnotationList(boolean includeComments) {
		return getAnnotationList(includeComments).stream().sorted(Comparator.comparing(Annotation::getStartRecordNumber)).toList();
	}

	/**
	 * A start record already in use moves the new annotation one record later. The check is made
	 * once, so if that next record is also taken the two still share a start.
	 */
	public void add(Annotation annotation) {
		if (isAnnotationAtRecordNumber(annotation.getStartRecordNumber())) {
			annotation.setStartRecordNumber(annotation.getStartRecordNumber() + 1);
		}
		getObservableAnnotationList().add(annotation);
	}

	public boolean isAnnotationAtRecordNumber(long recNumber) {
		return annotationData.isAnnotationAtStartRecNumber(recNumber);
	}

	public void addAtTimeUS(AnnotationTypes annoType, long timeUS, List<String> list) {
		// Microseconds times 1000 give nanoseconds, and dividing by the period gives the record,
		// e.g. 2500 µs at 1000 ns per sample is record 2500. A period of zero makes the long
		// division throw ArithmeticException. The end record is -1.
		long recNo = (timeUS * 1000) / annotationData.getSamplePeriod_nS();
		Annotation ano = new Annotation(annoType, recNo, -1, list);
		add(ano);
	}

	public void addAtTimeUS(AnnotationTypes annoType, long timeUS, List<String> text, List<String> extraText, int yPosition, String type, String colour, String textColour) {
		// yPosition is a 0 to 100 percentage, e.g. 40 becomes 0.4.
		double yPositionNormalised = ((double) yPosition / 100);//normalise 0-100 to 0-1
		Color textColourRGB = JavaFXUtilities.hex_2_rgb(textColour);
		// An unparseable text colour falls back to red for ANNOTATION and to yellow for every
		// other type.
		if (textColourRGB == null) {
			if (annoType == AnnotationTypes.ANNOTATION) {
				textColourRGB = Color.RED;
			}else {
				textColourRGB = Color.YELLOW;
			}
		}
		// Same space-separated format as colorToString, but with opacity fixed at 1.0.
		String textColourStr = textColourRGB.getRed() + " " + textColourRGB.getGreen() + " " + textColourRGB.getBlue() + " 1.0";
		long recNo = (timeUS * 1000) / annotationData.getSamplePeriod_nS();
		AnnotationTextField ATF = new AnnotationTextField();
		ATF.setAnnotationText(text);
		ATF.setAdditionText(extraText);
		ATF.setyPosition(yPositionNormalised);
		ATF.setUserType(type);
		UserTypeObject userTypeObject = new UserTypeObject();
		userTypeObject.setBaseType(annoType);
		Color colourRGB = JavaFXUtilities.hex_2_rgb(colour);
		// Without a valid annotation colour, the user type uses the text colour string for both
		// colours.
		userTypeObject.setTypeColor(colourRGB == null ? textColourStr : colorToString(colourRGB));
		userTypeObject.setTypeTextColor(textColourStr);
		// Registers the user type under the given name on every call, before the annotation is
		// added.
		annotationData.userTypes.addNewUserType(type, userTypeObject);
		Annotation ano = new Annotation(annoType, recNo, -1, ATF);
		add(ano);
	}

	public void clear() {
		// Clearing first empties the list that existing views hold. Those views then keep that old
		// list and do not see later additions, and lastModified is not carried over.
		getObservableAnnotationList().clear();
		//create a new empty object after cleared, so other references don't become invalid; it keeps
		//the sample period and user types that adding by time needs
		AnnotationData clearedData = new AnnotationData();
		clearedData.setSamplePeriod_nS(annotationData.getSamplePeriod_nS());
		clearedData.userTypes = annotationData.userTypes;
		annotationData = clearedData;
	}

	public long getSamplePeriod_nS() {
		return annotationData.getSamplePeriod_nS();
	}

	/**
	 * Returns null on success, otherwise a message for the first failure. Checks run in order:
	 * bracket form, bracket counts, schema, unmarshalling, colours and user type, then adding. For
	 * example <<text>hi</text>> becomes <properties><text>hi</text></properties>; replace acts on
	 * every << and >>, not only the ends.
	 */
	public String addAtXml(AnnotationTypes annoType, long timeUS, List<String> list){
		String xmlString = String.join("", list);
		//checks inputXML for << and >> start and end tags
		if (xmlString.startsWith("<<") && xmlString.endsWith(">>")) {
			//Makes the XML string compatible with JAXBContext
			xmlString = xmlString.replace("<<", "<properties><");
			xmlString = xmlString.replace(">>", "></properties>");
		}else {
			return "Fail: Invalid start or end XML, requires \'<<\' \'>>\' ";
		}

		String xmlError = reportXMLErrors(xmlString);
		if (xmlError != null) {
			return xmlError;
		}

		String xsdError = validateXSD(xmlString);
		if (xsdError != null) {
			return parseXSDErrors(xsdError);
		}

		AnnotationXMLParser parsedXML = null;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(AnnotationXMLParser.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			StringReader reader = new StringReader(xmlString);
			parsedXML = (AnnotationXMLParser) jaxbUnmarshaller.unmarshal(reader);
		}catch (JAXBException e) {
			LOGGER.error("Unable to read annotation XML", e);
			return "Fail: Invalid XML";
		}

		String userTypeColorError = setUserTypeColors(parsedXML, annoType);
		if (userTypeColorError != null) {
			return userTypeColorError;
		}
		String atfSetError = passATFToAnnotation(annoType, timeUS, parsedXML);
		if (atfSetError != null) {
			return atfSetError;
		}
		return null;
	}

	private String reportXMLErrors(String inputXML) {
		//reports if there is an unintentional XML tag added or missing from inputXML
		double numOfOpenAngleBrackets = inputXML.length() - inputXML.replace("<","").length();
		double numOfCloseAngleBrackets = inputXML.length() - inputXML.replace(">","").length();
		double numOfCloseTags = inputXML.length() - inputXML.replace("</", "s").length();
		if (numOfOpenAngleBrackets / 2 != numOfCloseTags) {
			if (numOfOpenAngleBrackets / 2 < numOfCloseTags) {
				return "Fail: Missing an opening xml element";
			}else {
				return "Fail: Missing an end xml element";
			}
		}else if (numOfOpenAngleBrackets != numOfCloseAngleBrackets) {
			if (numOfOpenAngleBrackets > numOfCloseAngleBrackets) {
				return "Fail: Too many open xml tags";
			}else {
				return "Fail: Too many closing xml tags";
			}
		}
		return null;
	}

	private String validateXSD(String xmlString) {
		//use the saved XSD to find additional errors with the inputXML
		try {
			StreamSource sSource = new StreamSource(new StringReader(xmlString));

			// The schema is loaded from the class's own resource location on each call.
			URL dir = getClass().getResource("AnnotationsXMLSchema.xsd");
			SchemaFactory sFactory = SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI );
			Schema schema = sFactory.newSchema(dir);
			Validator validator = schema.newValidator();

			// The default error handler throws on the first error, so only that error's message is
			// returned.
			validator.validate(sSource);
		} catch (SAXException e) {
			return e.getLocalizedMessage().toString();
		} catch (IOException e2) {
			return e2.getLocalizedMessage().toString();
		}
		return null;
	}

	private String parseXSDErrors(String ErrorIn) {
		// The code is the text before the first colon, and the quoted values land at odd indexes
		// after splitting on apostrophes, so 1 and 3 are the first and second quoted values. A
		// message with no colon makes substring throw.
		String errorType = ErrorIn.substring(0, ErrorIn.indexOf(":"));
		String [] splitMyString = ErrorIn.split("'");
		switch (errorType) {
		case "cvc-complex-type.2.4.a": //Invalid element
			return "Fail: Invalid / over-used XML element \'"+ splitMyString[1] + "\'. Valid Elements are: " + splitMyString[3];

		case "cvc-minInclusive-valid": //Value is below minimum
			return "Fail: Value of \'"+ splitMyString[1] + "\' is lower than set minimum " + splitMyString[3];

		case "cvc-maxInclusive-valid": //Value is above maximum
			return "Fail: Value of \'"+ splitMyString[1] + "\' is higher than set maximum " + splitMyString[3];

		case "cvc-datatype-valid.1.2.1"://value is of wrong type i.e. Integer
			return "Fail: Value \'"+ splitMyString[1] + "\' is not a valid value for type " + splitMyString[3];

		case "cvc-enumeration-valid": //value is not on set list
			return "Fail: Value \'"+ splitMyString[1] + "\' is not a valid enum entry. Valid values are: " + splitMyString[3];

		case "cvc-minLength-valid": //value is empty and is not allowed to be empty
			// Here the type name is the fourth quoted value, with its last character dropped.
			return "Fail: Type \'"+ splitMyString[7].substring(0, splitMyString[7].length() - 1) + "\' does not allow empty values";

		// Unknown codes pass the raw message through behind a New Error prefix.
		default:
			return "New Error" + ErrorIn;
		}
	}

	private String setUserTypeColors(AnnotationXMLParser parsedXML, AnnotationTypes annoType) {
		String TextColor = parsedXML.getTextColor();
		if (TextColor != null) {
			try {
				// Color.web accepts named and hex colours and throws on anything else; a parsed
				// colour is kept in the colorToString form.
				Color color = Color.web(TextColor);
				TextColor = colorToString(color);
			}catch (Exception e){
				return "Fail: Invalid text color";
			}
		}

		String AnnoColor = parsedXML.getAnnotationColor();
		if (AnnoColor != null) {
			try {
				Color color = Color.web(AnnoColor);
				AnnoColor = colorToString(color);
			}catch (Exception e) {
				return "Fail: Invalid annotation color";
			}
		}
		// Colours can only be stored on a named user type, and an existing type's colours are
		// never replaced from XML.
		if (parsedXML.getUserType() == null && (AnnoColor != null || TextColor != null)) {
			return "Fail: UserType required for color Specifications";
		}else if (parsedXML.getUserType() != null) {
			if (annotationData.userTypes.getUserTypeObjects().containsKey(parsedXML.getUserType()) && (AnnoColor != null || TextColor != null)) {
				return "Fail: UserType already exists - Cannot overwrite";
			}else if(annotationData.userTypes.getSpecificType(parsedXML.getUserType()) != null && annotationData.userTypes.getSpecificType(parsedXML.getUserType()).getBaseType() == annoType) {
				// no colours were given, so the existing user type keeps its colours
			}else {
				//add new usertype
				UserTypeObject uTypeObject = new UserTypeObject();
				// Reached for a new name, or for an existing name whose base type differs when no
				// colours were given; a colour left out stays null here.
				uTypeObject.setTypeTextColor(TextColor);
				uTypeObject.setTypeColor(AnnoColor);
				uTypeObject.setBaseType(annoType);
				annotationData.userTypes.addNewUserType(parsedXML.getUserType(), uTypeObject);
			}
		}
		return null;
	}

	private String passATFToAnnotation(AnnotationTypes annoType, long timeUS, AnnotationXMLParser parsedXML) {
		long recNo = 0;
		// A zero time gives record 0 directly, and a zero sample period also yields record 0
		// instead of dividing by zero.
		if (timeUS != 0 && annotationData.getSamplePeriod_nS() != 0) {
			recNo = (timeUS * 1000) / annotationData.getSamplePeriod_nS();
		}
		AnnotationTextField atf = new AnnotationTextField();

		//text lines are separated by a literal \n in the xml
		if (parsedXML.getText() != null && !parsedXML.getText().isEmpty()) {
			// The regex matches a backslash followed by n, e.g. a\nb typed in the XML gives the
			// lines a and b. Arrays.asList gives a fixed-size list.
			List<String> textLines = Arrays.asList(parsedXML.getText().split("\\\\n"));
			atf.setAnnotationText(textLines);
		}
		if (parsedXML.getAdditionalText() != null && !parsedXML.getAdditionalText().isEmpty()) {
			String [] lines = parsedXML.getAdditionalText().substring(0, parsedXML.getAdditionalText().length()).split("\\\\n");
			// Copied into an ArrayList so the extra-text list can grow or shrink.
			List<String> anoText = new ArrayList<>(Arrays.asList(lines));
			atf.setAdditionText(anoText);
		}

		if (parsedXML.getUserType() != null) {
			atf.setUserType(parsedXML.getUserType());
		}

		if (parsedXML.getyPos() != null) {
			// yPos is a percentage, e.g. 50 becomes 0.5.
			Double userSetYPos = Double.valueOf(parsedXML.getyPos());
			userSetYPos = userSetYPos / 100;
			atf.setyPosition(userSetYPos);
		}

		Annotation ano = new Annotation(annoType, recNo, -1, atf);

		// Goes through add, so the same one-record shift applies on a clash; this step never
		// reports a failure.
		add(ano);
		return null;

	}

	/**
	 * Only sets the flag; the entries stay in the list until prepareForSave runs during a save.
	 */
	public void setDeleteAll(){
		for (int i = 0; i < annotationData.observableAnnotationList.size(); i++) {
			annotationData.observableAnnotationList.get(i).setDeleted(true);
		}
	}

	/**
	 * Components run from 0 to 1, e.g. Color.RED gives 1.0 0.0 0.0 1.0; stringToColor reads this
	 * format back.
	 */
	public static String colorToString(Color c) {
		return c.getRed() + " " + c.getGreen() + " " + c.getBlue() + " " + c.getOpacity();
	}

	/**
	 * Only number-parse failures fall back to ALICEBLUE; fewer than four tokens throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Color stringToColor(String s) {
		try {
			String[] tokens = s.split(" ");
			double red = Double.parseDouble(tokens[0]);
			double green = Double.parseDouble(tokens[1]);
			double blue = Double.parseDouble(tokens[2]);
			double opacity = Double.parseDouble(tokens[3]);
			return new javafx.scene.paint.Color(red, green, blue, opacity);
		}catch (NumberFormatException e){
			return Color.ALICEBLUE;
		}
	}
}
