package annotations;

/**
 * The two kinds of user marks on a trace: annotations (drawn with the annotation colour) and
 * comments (drawn with the comment colour).
 */
public enum AnnotationTypes {
	ANNOTATION,
	COMMENT
}
