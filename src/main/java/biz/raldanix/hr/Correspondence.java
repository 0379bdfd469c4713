/*
 * Fills a letter template held in four text parts (header, salutation, content, valediction) by
 * replacing brace markers such as "{nom}" with values from a map, then reports markers that have
 * no known meaning. The fill methods mutate both the correspondence and the caller's map: the map
 * first gets markup values for the formatting markers and, for an employee, defaults for employee
 * markers the caller left out. After that the text is escaped, substituted marker by marker,
 * stripped of unfilled optional markers, has leftover braces shown in red and has its double
 * spaces collapsed. The two stub methods scan the unfilled text for markers and list them one per
 * entry.
 */
package biz.raldanix.hr;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Bank;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EntityType;
import biz.raldanix.base.ServiceProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;

public class Correspondence extends AuditableBean {

	private static final long serialVersionUID = 1005733686362840785L;

	/**
	 * Each constant carries a message key for translated labels and a French label; getText uses
	 * the French label.
	 */
	public enum Type {
		Revocation("form.correspondence.type.revocation","Révocation"), 
		Demission("form.correspondence.type.demission","Démission"), 
		MiseEnDisponibilite("form.correspondence.type.miseEnDisponibilite","Mise en disponibilité"), 
		Promotion("form.correspondence.type.promotion","Promotion"), 
		Augmentation("form.correspondence.type.augmentation","Augmentation"), 
		Bienvenue("form.correspondence.type.bienvenue","Bienvenue"), 
		Nomination("form.correspondence.type.nomination","Nomination"), 
		Sanction("form.correspondence.type.sanction","Sanction"), 
		Mouvement("form.correspondence.type.mouvement","Mouvement"), 
		Disciplinaire("form.correspondence.type.disciplinaire","Disciplinaire"), 
		Employee("form.correspondence.type.employee","Employé(e)"), 
		Vendeur("form.correspondence.type.vendeur","Vendeur"), 
		Banque("form.correspondence.type.banque","Banque"), 
		Circulaire("form.correspondence.type.circulaire","Circulaire"),
		Autre("form.correspondence.type.autre","Autre");
		private String key;
		private String french;
		private Type(String key, String french) {
			this.key = key;
			this.french = french;
		}
		public String getI18nKey() {
			return key;
		}
		public String inFrench() {
			return this.french;
		}
		public boolean isCirculaire() {
			return this == Type.Circulaire;
		}
	};
	/**
	 * Marker strings as they appear in template text. Any of them may also be written with '?'
	 * before the closing brace, as "{nom?}": it is filled the same way but is removed instead of
	 * highlighted when no value replaces it.
	 */
	public static final String LAST_NAME_EXPRESSION = "{nom de famille}";
	public static final String FULL_NAME_EXPRESSION = "{nom}";
	public static final String FIRST_NAME_EXPRESSION = "{prénom}";
	public static final String TITLE_EXPRESSION = "{titre}";
	public static final String PREFIX_EXPRESSION = "{préfixe}";
	public static final String PREFIX_FULL_EXPRESSION = "{préfixe entier}";
	public static final String CITY_EXPRESSION = "{ville}";
	public static final String ADDRESS_EXPRESSION = "{adresse}";
	public static final String IDENTIFICATION_EXPRESSION = "{id}";
	public static final String DEPT_EXPRESSION = "{service}";
	public static final String EFFECTIVE_DATE_EXPRESSION = "{date effective}";
	public static final String DATE_EXPRESSION = "{date}";
	public static final String NOTE_EXPRESSION = "{note}";
	public static final String NEW_TITLE_EXPRESSION = "{nouveau titre}";
	public static final String NEW_DEPT_EXPRESSION = "{nouveau service}";
	public static final String NEW_SALARY_EXPRESSION = "{nouveau salaire}";
	public static final String DATE_RETURNING_EXPRESSION = "{date retour}";
	public static final String CAUSE_EXPRESSION = "{cause}";
	public static final String REASON_EXPRESSION = "{raison}";
	public static final String DG_EXPRESSION = "{dg}";
	public static final String DA_EXPRESSION = "{da}";
	public static final String CP_EXPRESSION = "{cp}";
	public static final String BR_EXPRESSION = "{br}";
    public static final String BOLD_BEGIN_EXPRESSION = "{b}";
    public static final String BOLD_END_EXPRESSION = "{b.}";
    public static final String ITALIC_BEGIN_EXPRESSION = "{i}";
    public static final String ITALIC_END_EXPRESSION = "{i.}";
    public static final String UNDERLINE_BEGIN_EXPRESSION = "{u}";
    public static final String UNDERLINE_END_EXPRESSION = "{u.}";
    public static final String STRIKETHROUGH_BEGIN_EXPRESSION = "{s}";
    public static final String STRIKETHROUGH_END_EXPRESSION = "{s.}";
	/**
	 * Every marker the fill code knows, used by getUnregisteredExpressionStubs to list unknown
	 * ones.
	 */
	public static final List<String> REGISTERED_EXPRESSIONS;
	/**
	 * Layout and signature markers, which getNonConstantExpressionStubs leaves out of its list.
	 */
	public static final List<String> CONSTANT_EXPRESSIONS = new ArrayList<String>();
	
	static {
		CONSTANT_EXPRESSIONS.add(DG_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(DA_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(CP_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(BR_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(BOLD_BEGIN_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(BOLD_END_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(ITALIC_BEGIN_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(ITALIC_END_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(UNDERLINE_BEGIN_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(UNDERLINE_END_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(STRIKETHROUGH_BEGIN_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(STRIKETHROUGH_END_EXPRESSION);
		CONSTANT_EXPRESSIONS.add(DG_EXPRESSION);
	}
	
	static {
		// Static initialisers run in textual order, so CONSTANT_EXPRESSIONS is already filled when
		// it is copied here.
		REGISTERED_EXPRESSIONS = new ArrayList<String>();
		REGISTERED_EXPRESSIONS.addAll(CONSTANT_EXPRESSIONS);
		REGISTERED_EXPRESSIONS.add(LAST_NAME_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(FULL_NAME_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(FIRST_NAME_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(TITLE_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(PREFIX_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(PREFIX_FULL_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(CITY_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(ADDRESS_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(IDENTIFICATION_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(DEPT_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(EFFECTIVE_DATE_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(DATE_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(NOTE_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(NEW_TITLE_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(NEW_DEPT_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(NEW_SALARY_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(DATE_RETURNING_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(CAUSE_EXPRESSION);
		REGISTERED_EXPRESSIONS.add(REASON_EXPRESSION);
	};
	
	/**
	 * Entity type number passed to EntityType by both constructors.
	 */
	public static int ENTITY_ID = 589628;
	
	private Type type;
	private String description;
	private String header;
	private String salutation;
	private String valediction;
	private String content;
	private String codification;
	
	public Correspondence() {
		super();
		// keyType is inherited; it is set here because super() takes no entity type.
		keyType = new EntityType(ENTITY_ID);
	}
	
	public Correspondence(Long id, Type type, String description) {
		super(id, new EntityType(ENTITY_ID));
		this.type = type;
		this.description = description;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getValediction() {
		return valediction;
	}

	public void setValediction(String valediction) {
		this.valediction = valediction;
	}

	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getCodification() {
		return codification;
	}
	public void setCodification(String codification) {
		this.codification = codification;
	}
		
	public String toString() {
		return this.description;
	}

	@Override
	public Databean replica(Databean replica) {
		// The copy keeps the same key, type and description, so it refers to the same stored
		// entity, and takes over the text parts, codification and note.
		Correspondence duplicate = new Correspondence(key, type, description);
		duplicate.setHeader(this.header);
		duplicate.setSalutation(this.salutation);
		duplicate.setContent(this.content);
		duplicate.setValediction(this.valediction);
		duplicate.setCodification(this.codification);
		duplicate.setNote(getNote());
		return duplicate;
	}
	
	public String getText() {
		// Gives the French type label, a colon and the description, for example "Promotion:Salary
		// review"; it needs a non-null type.
		return this.type.inFrench() + ':' + this.description;
	}

	/**
	 * The params map is changed: the markup entries below are added, overwriting any caller values
	 * for those keys. A marker whose value is null, or that has no entry at all, stays in the text
	 * and is then highlighted in red, or removed if written in the optional "?" form.
	 */
	static public void fill(final Correspondence correspondence, final Map<String,String> params) {
		
		// These values contain single quotes, so they go in as params and are substituted after
		// escaping; put into the text earlier, their quotes would become "&apos;".
		params.put(BR_EXPRESSION, "<br/>");
		params.put(BOLD_BEGIN_EXPRESSION, "<style isBold='true' pdfFontName='verdanab.ttf'>");
		params.put(BOLD_END_EXPRESSION, "</style>");
		params.put(ITALIC_BEGIN_EXPRESSION, "<style isItalic='true' pdfFontName='verdanai.ttf'>");
		params.put(ITALIC_END_EXPRESSION, "</style>");
		params.put(UNDERLINE_BEGIN_EXPRESSION, "<style isUnderline='true'>");
		params.put(UNDERLINE_END_EXPRESSION, "</style>");
		params.put(STRIKETHROUGH_BEGIN_EXPRESSION, "<style isStrikeThrough='true'>");
		params.put(STRIKETHROUGH_END_EXPRESSION, "</style>");
		
		// Escaping touches only the template text; substituted values are inserted unescaped.
		correspondence.setHeader(escapeCharacters(correspondence.getHeader()));
		correspondence.setSalutation(escapeCharacters(correspondence.getSalutation()));
		correspondence.setContent(escapeCharacters(correspondence.getContent()));
		correspondence.setValediction(escapeCharacters(correspondence.getValediction()));
		
		Set<Entry<String,String>> entrySet = params.entrySet();
		Iterator<Entry<String,String>> iterator = entrySet.iterator();
		// Keys are taken in the map's iteration order. A value that contains another marker is
		// only substituted if that key comes later. Values are inserted literally, so '$' or '\' in
		// a value is kept as is.
		while(iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			String value = entry.getValue();

			correspondence.setHeader(doReplace(correspondence.getHeader(), key, value));
			correspondence.setSalutation(doReplace(correspondence.getSalutation(), key, value));
			correspondence.setContent(doReplace(correspondence.getContent(), key, value));
			correspondence.setValediction(doReplace(correspondence.getValediction(), key, value));
		}
		
		// Highlighting must follow every substitution, or filled markers would be shown as
		// missing. Collapsing spaces comes last so that the gaps left by removed optional markers
		// close up, e.g. "Cher {titre?} {nom}" with only {nom}="Diallo" becomes "Cher Diallo".
		highlightMissingMarkers(correspondence);
		adjustSpaces(correspondence);
	}
	
	static public void fill(final Correspondence correspondence, final Employee employee, final Map<String,String> params) {
		// Employee values are added only for keys the caller did not supply, so caller values win.
		fillEmployeeParams(employee, params);
		fill(correspondence, params);
	}
	
	static public void fill(final Correspondence correspondence, final ServiceProvider serviceProvider, final Map<String,String> params) {
		fill(correspondence, params);
	}
	
	static public void fill(final Correspondence correspondence, final Bank bank, final Map<String,String> params) {
		fill(correspondence, params);
	}
	
	private static void adjustSpaces(final Correspondence correspondence) {
		correspondence.setHeader(doAdjustSpaces(correspondence.getHeader()));
		correspondence.setSalutation(doAdjustSpaces(correspondence.getSalutation()));
		correspondence.setContent(doAdjustSpaces(correspondence.getContent()));
		correspondence.setValediction(doAdjustSpaces(correspondence.getValediction()));
	}
	private static String doAdjustSpaces(String text) {
		// Null parts stay null.
		if(text == null) return null;
		String adjusted = text;
		// One replaceAll pass does not always finish: three spaces become two (the first pair
		// turns into one space, the third space is kept), so the loop repeats until no pair is
		// left.
		while(adjusted.contains("  ")) {
			adjusted = adjusted.replaceAll("  ", " ");
		}
		return adjusted;
	}

	private static String doReplace(String text, String key, String value) {
		if(text == null) return null;
		// A null key or value leaves the marker in place, to be highlighted or dropped later.
		if(key == null || value == null) return text;
		// The key is turned into a regex that matches both "{key}" and "{key?}"; quoteReplacement
		// keeps '$' and '\' in the value literal.
		text = text.replaceAll(getKeyRegex(key), Matcher.quoteReplacement(value));
		return text;
	}
	
	private static void highlightMissingMarkers(final Correspondence correspondence) {
		correspondence.setHeader(doHighlight(correspondence.getHeader()));
		correspondence.setSalutation(doHighlight(correspondence.getSalutation()));
		correspondence.setContent(doHighlight(correspondence.getContent()));
		correspondence.setValediction(doHighlight(correspondence.getValediction()));
	}

	// Drops unfilled optional markers ("{...?}") and shows the remaining braces in red.
	private static String doHighlight(String text) {
		if(text == null) return null;
		String highlighted = text;
		String trunk = text;
		int iOpen = trunk.indexOf('{');
		int iClose = trunk.indexOf("?}");
		// Each pass takes the text from the first '{' to the first "?}" and keeps only the part
		// after the last '{' inside it, so "{a} {b?}" yields "{b?}". doReplace with an empty value
		// then removes "{b?}" and also any plain "{b}" from the result.
		while(iOpen > -1 && iClose > 0) {
			String expression = trunk.substring(iOpen, iClose + 2);
			String supressed = expression.substring(expression.lastIndexOf('{'));
			highlighted = doReplace(highlighted, supressed, "");
			if(trunk.length() > iClose + 2) {
				// The search restarts after the '?', so the next '{' found lies past the marker
				// just handled.
				trunk = trunk.substring(iClose + 1);
				iOpen = trunk.indexOf('{');
				iClose = trunk.indexOf("?}");
			} else {
				iOpen = -1;
				iClose = -1;
			}
		}
		
		String tagHilightOpen = "<style forecolor='red' isItalic='true' pdfFontName='verdanai.ttf'>{";
		// Any brace still present belongs to a marker that got no value; each '{' and '}' is
		// wrapped so that, for example, "{titre}" is shown in red italics with its braces kept.
		if(highlighted.contains("{")) highlighted = highlighted.replaceAll("[{]", tagHilightOpen);
		String tagHilightClose = "}</style>";
		if(highlighted.contains("}")) highlighted = highlighted.replaceAll("[}]", tagHilightClose);
		return highlighted;
	}
	
	// Regex matching the marker both as "{key}" and as the optional form "{key?}".
	private static String getKeyRegex(String key) {
		if(key == null) return null;
		// Worked for "{nom}": braces are escaped to give "\{nom\}", then "\??" is put before the
		// closing brace, giving the regex "\{nom\??\}", which matches "{nom}" and "{nom?}". Dots
		// are escaped as well ("{b.}" gives "\{b\.\??\}"). A key already ending in "?}" passes
		// through the temporary "~" step and ends the same way.
		return key
				.replaceAll("[{]", "\\\\{")
				.replaceAll("[}]", "\\\\}")
				.replaceAll("[.]", "\\\\.")
				.replaceAll("[?][\\\\][}]", "\\\\??~")
				.replaceAll("\\\\[}]", "\\\\??\\\\}")
				.replaceAll("[?][?][~]", "??\\\\}");
	}

	/**
	 * '&' must be escaped first, or the '&' in "&apos;" and "&quot;" would be escaped again. '<'
	 * and '>' pass through unchanged.
	 */
	private static String escapeCharacters(String text) {
		if(text == null) return null;
		String escaped = text; 
		// Each call scans a part that may be null, which yields null.
		escaped = escaped.replaceAll("&", "&amp;");
		escaped = escaped.replaceAll("'", "&apos;");
		escaped = escaped.replaceAll("\"", "&quot;");
		return escaped;
	}

	/**
	 * Adds employee values for the employee markers the caller did not set; a null employee adds
	 * nothing.
	 */
	private static void fillEmployeeParams(final Employee emp, final Map<String, String> params) {
		if(emp == null) return;

		// The first name is followed by the middle name when there is one, e.g. "Jean" and "Paul"
		// give "Jean Paul"; if there is no first name, the middle name alone is used.
		if(!params.containsKey(FIRST_NAME_EXPRESSION)) 
		{
			String name = emp.getFirstName();
			if(emp.getMiddleName() != null)
			{
				if(name == null) name = emp.getMiddleName();
				else name = name.concat(" ").concat(emp.getMiddleName());
			}
			params.put(FIRST_NAME_EXPRESSION, name);
		}
		
		if(!params.containsKey(LAST_NAME_EXPRESSION)) 
			params.put(LAST_NAME_EXPRESSION, emp.getLastName().toUpperCase(Locale.FRENCH));
		if(!params.containsKey(FULL_NAME_EXPRESSION)) 
			params.put(FULL_NAME_EXPRESSION, emp.getRealName());

		if(!params.containsKey(PREFIX_EXPRESSION)) 
		{
			String prefix = emp.getPrefix();
			if(prefix == null)
			{
				// With no stored prefix, men get "M.", single women under 20 get "Mlle." and other
				// women get "Mme.".
				if(emp.isMale()) prefix = "M.";
				else {
					if(emp.isSingle() && emp.getAge() < 20) prefix = "Mlle.";
					else prefix = "Mme.";
				}
			}
			params.put(PREFIX_EXPRESSION, prefix);
		}

		// Same defaults written out in full. Stored abbreviations "M.", "Mlle." and "Mme." are
		// expanded; any other stored prefix is used unchanged.
		if(!params.containsKey(PREFIX_FULL_EXPRESSION)) 
		{
			String prefix = emp.getPrefix();
			if(prefix == null)
			{
				if(emp.isMale()) prefix = "Monsieur";
				else {
					if(emp.isSingle() && emp.getAge() < 20) prefix = "Mademoiselle";
					else prefix = "Madame";
				}
			} else if("M.".equals(prefix)) {
				prefix = "Monsieur";
			} else if("Mlle.".equals(prefix)) {
				prefix = "Mademoiselle";
			} else if("Mme.".equals(prefix)) {
				prefix = "Madame";				
			}
			params.put(PREFIX_FULL_EXPRESSION, prefix);
		}
		
		if(!params.containsKey(TITLE_EXPRESSION))
			params.put(TITLE_EXPRESSION, emp.getTitle());
		
		if(!params.containsKey(DEPT_EXPRESSION)) 
		{
			params.put(DEPT_EXPRESSION, emp.getDepartment().getName());
		}

		if(!params.containsKey(IDENTIFICATION_EXPRESSION))
		{
			if(emp.getIdentification() != null)
			{
				params.put(IDENTIFICATION_EXPRESSION, emp.getIdentification().getNumber());
			} else {
				// An empty string makes the marker disappear instead of being highlighted.
				params.put(IDENTIFICATION_EXPRESSION, "");
			}
		}
		
		if(emp.getAddress() != null) 
		{
			// When the address has no city, neither the city nor the address marker gets a value,
			// so both stay in the text to be highlighted.
			if(!params.containsKey(CITY_EXPRESSION) && emp.getAddress().getCity() != null) 
			{
				params.put(CITY_EXPRESSION, emp.getAddress().getCity());
			}
			
			if(!params.containsKey(ADDRESS_EXPRESSION) && emp.getAddress().getCity() != null) 
			{
				// The two label lines are joined with a line break, e.g. "12 rue X<br/>75001
				// Paris".
				params.put(ADDRESS_EXPRESSION, MessageFormat.format("{0}<br/>{1}", emp.getAddress().getLabelTop(), emp.getAddress().getLabelBottom()));
			}
		} else {
			// With no address, the department's city is used and the address marker is cleared.
			if(!params.containsKey(CITY_EXPRESSION))
				params.put(CITY_EXPRESSION, emp.getDepartment().getCity());
			if(!params.containsKey(ADDRESS_EXPRESSION))
				params.put(ADDRESS_EXPRESSION, "");
		}
	}
	
	/**
	 * Lists, without duplicates, the markers in the unfilled text that are not registered. An
	 * optional "{nom?}" is listed, because only the plain form is registered.
	 */
	public String getUnregisteredExpressionStubs() {
		List<String> expressions = getAllExpressions();
		List<String> missing = new LinkedList<String>();
		if(expressions != null && !expressions.isEmpty()) {
			for(String expression : expressions) {
				if(missing.contains(expression)) continue;
				if(!REGISTERED_EXPRESSIONS.contains(expression)) {
					missing.add(expression);
				}
			}
		}
		return seperateExpressions(missing);
	}
	
	/**
	 * Collects markers from the four parts in order (header, salutation, content, valediction),
	 * keeping duplicates.
	 */
	private List<String> getAllExpressions() {
		List<String> all = new LinkedList<String>();
		all.addAll(extractExpressions(header));
		all.addAll(extractExpressions(salutation));
		all.addAll(extractExpressions(content));
		all.addAll(extractExpressions(valediction));
		return all;
	}
	
	/**
	 * Lists, without duplicates, every marker except the constant ones, e.g. "{nom}" and
	 * "{cause}".
	 */
	public String getNonConstantExpressionStubs() {
		List<String> expressions = getAllExpressions();
		List<String> nonConstants = new LinkedList<String>();
		if(expressions != null && !expressions.isEmpty()) {
			for(String expression : expressions) {
				if(nonConstants.contains(expression)) continue;
				if(CONSTANT_EXPRESSIONS.contains(expression)) continue;
				nonConstants.add(expression);
			}
		}
		return seperateExpressions(nonConstants);
	}
	
	/**
	 * Formats each marker as "[{nom}:: ]"; from the second entry on, each is preceded by a
	 * backslash followed by 'n' (two characters). For example, "{nom}" and "{cause}" give
	 * "[{nom}:: ]\n[{cause}:: ]".
	 */
	private static String seperateExpressions(List<String> expressions) {
		StringBuilder expressionText = new StringBuilder(1024 / 2);
		for(String expression : expressions) {
			// Every entry is longer than one character, so this check is false only before the
			// first entry.
			if(expressionText.length() > 1) expressionText.append("\\n");
			expressionText.append('[').append(expression).append(":: ]");
		}
		
		return expressionText.toString();
	}

	/**
	 * Returns each "{...}" span in order, including markers that repeat.
	 */
	private static List<String> extractExpressions(String text){
		List<String> expressions = new LinkedList<String>();
		if(text == null) return expressions;
		String trunk = text;
		int iOpen = trunk.indexOf('{');
		int iClose = trunk.indexOf('}');
		while(iOpen > -1 && iClose > 0) {
			String expression = trunk.substring(iOpen, iClose + 1);
			// If the span holds a second '{', as in "{{nom}", only the part from the last '{' is
			// kept, giving "{nom}".
			expressions.add(expression.substring(expression.lastIndexOf('{')));
			if(trunk.length() > iClose + 1) {
				trunk = trunk.substring(iClose + 1);
				iOpen = trunk.indexOf('{');
				iClose = trunk.indexOf('}');
			} else 
				break;
		}
		return expressions;
	}
}
