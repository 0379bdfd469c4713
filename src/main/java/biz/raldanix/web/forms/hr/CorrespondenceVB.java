/*
 * Carries Correspondence letter templates between Struts forms and the business tier. populateView
 * copies the bean's editable fields into form properties, and validate checks them. populateModel
 * writes them back and records an audit trail of what changed. getCorrespondencePreview and
 * fillCorrespondence copy the bean and build a placeholder map from bracketed custom parameters
 * and from the heads of three departments, looked up through a shared DAOProxy; each lookup
 * failure is added to an ActionMessages. Correspondence.fill then substitutes those values into
 * the copy.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.base.Address;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.base.Identification;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.forms.LabelValueBeanComparator;
import biz.raldanix.web.forms.ValidatorHelper;
import biz.raldanix.web.forms.Viewbean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 *
 * <div>
 * <b>Description:</b>
 * <p>
 * This Viewbean transits data between the presentation tier and
 * the business tier for the Correspondence entities.
 * </p>
 * </div>
 *
 */

public class CorrespondenceVB extends Viewbean
{
   /** The Log object. */
   protected static Log logger = LogFactory.getLog(CorrespondenceVB.class);

   /** The serialVersionUID. */
   private static final long serialVersionUID = 1981227707736259462L;

   /**
    * Constructor.
    */
   public CorrespondenceVB()
   {
      // The class name given to the base ties this viewbean to Correspondence, auditTrails is
      // registered as a lazy member, and the browse list runs the named query of active
      // correspondences.
      super("biz.raldanix.hr.Correspondence");
      this.setLazyMembers(new String[] { "auditTrails" });
      this.setBrowseQuery("query_all_active_correspondences");
   }

   /**
    * {@inheritDoc}
    */
   public Map<String, String> getSecurityMap()
   {
	  // Maps each action name to its permission key; a new map is built on every call, so a caller
	  // that changes the result does not affect later calls.
	  Map<String, String> securityMap = new HashMap<String, String>();
      securityMap.put("create",      "security.correspondence.create");
      securityMap.put("read",        "security.correspondence.read");
      securityMap.put("update",      "security.correspondence.update");
      securityMap.put("delete",      "security.correspondence.delete");
      securityMap.put("incinerate",  "security.correspondence.incinerate");
      securityMap.put("generate",    "security.correspondence.generate");
      return securityMap;
   }

   /**
    *
    * Sets the value of the bean property.
    *
    * @param bean Correspondence
    * 
    */
   public void setBean(Correspondence bean)
   {
      // Stores the bean through the generic databean slot that getBean reads back.
      this.setDatabean(bean);
   }

   /**
    *
    * Gets the value of the bean property.
    *
    * @return Correspondence
    * 
    */
   public Correspondence getBean()
   {
      // The cast assumes only a Correspondence was stored; any other Databean in the slot makes
      // this throw ClassCastException.
      return (Correspondence)this.getDatabean();
   }

   /**
    *
    * {@inheritDoc}
    *
    */
   public String getBeanDescription()
   {
      // Returns the text only when both the bean and its type are set, so a bean without a type
      // has no description even if its text is filled.
      if (this.getBean() != null && this.getBean().getType() != null)
      { return this.getBean().getText(); }
      else
      { return null; }
   }

   /**
    *
    * {@inheritDoc}
    *
    */
   public String getSearchSelectClause()
   {
      // The constructor expression builds Correspondence instances from key, type and description
      // alone, so search results carry only those three columns, and DISTINCT drops duplicate
      // rows.
      return "SELECT DISTINCT new  biz.raldanix.hr.Correspondence" +
             "(BEAN.key, BEAN.type, BEAN.description) " +
             "FROM biz.raldanix.hr.Correspondence as BEAN";
   }

   /**
    *
    * {@inheritDoc}
    *
    */
   @SuppressWarnings("deprecation")
   public List<LabelValueBean> getSearchFields()
   {
      Locale locale = this.getLocale();

      // When no locale is set, the labels fall back to French as spoken in France.
      if (locale == null)
      { locale = new Locale("fr", "FR"); }

      // Resources must be loaded before i18n is used for the labels below.
      this.loadResources();

      List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
      // Each option pairs a localized label with a field path whose bracketed suffix gives how the
      // search treats the value, here an uppercased string.
      fields.add(new LabelValueBean(i18n.getMessage(locale,
                                                     "text.description"),
                                     "BEAN.description[string-uppercase]"));
      fields.add(new LabelValueBean(i18n.getMessage(locale,
                                                     "text.type"),
                                     "BEAN.type[string-uppercase]"));

      fields.add(new LabelValueBean(i18n.getMessage(locale,
                                                    "form.correspondence.salutation"),
                                     "BEAN.salutation[string-uppercase]"));

      fields.add(new LabelValueBean(i18n.getMessage(locale,
                                                    "form.correspondence.content"),
                                    "BEAN.content[string-uppercase]"));

      fields.add(new LabelValueBean(i18n.getMessage(locale,
                                                    "form.correspondence.valediction"),
                                    "BEAN.valediction[string-uppercase]"));

      fields.add(new LabelValueBean(i18n.getMessage(locale,
                                                    "form.correspondence.codification"),
                                    "BEAN.codification[string-uppercase]"));

      // The created and modified dates use the date suffix, while the users who made those changes
      // are searched as uppercased strings.
      fields.add(new LabelValueBean(i18n.getMessage(locale,
                                                    "form.field.createdDate"),
                                    "BEAN.createdDate[date]"));
      fields.add(new LabelValueBean(i18n.getMessage(locale,
                                                    "form.field.createdBy"),
                                    "BEAN.createdBy[string-uppercase]"));
      fields.add(new LabelValueBean(i18n.getMessage(locale,
                                                    "form.field.modifiedDate"),
                                     "BEAN.datestamp[date]"));
      fields.add(new LabelValueBean(i18n.getMessage(locale,
                                                    "form.field.modifiedBy"),
                                    "BEAN.userstamp[string-uppercase]"));

      return fields;
   }

   /**
    *
    * Gets the types.
    *
    * @return List<LabelValueBean>
    * 
    */
   public List<LabelValueBean> getTypes()
   {
      List<LabelValueBean> types = new ArrayList<LabelValueBean>();
      this.loadResources();

      Locale locale = this.getLocale();

      // This fallback is French without a country, unlike the fr_FR fallback used by
      // getSearchFields.
      if (locale == null)
      { locale = Locale.FRENCH; }

      // The option value is the constant's toString, which populateModel later turns back into a
      // type with Correspondence.Type.valueOf, so the two must yield the same name.
      for (Correspondence.Type type : Correspondence.Type.values())
      { types.add(new LabelValueBean(i18n.getMessage(locale, type.getI18nKey()), type.toString())); }

      // Options are sorted by their localized label rather than by declaration order.
      Collections.sort(types, new LabelValueBeanComparator());

      return types;
   }

   /**
    * {@inheritDoc}
    */
   public void reset(ActionMapping mapping, HttpServletRequest request)
   {
      // Only the locale is refreshed; the form properties keep their values across requests.
      this.resetLocale(request);
   }

   /**
    *
    * {@inheritDoc}
    *
    */
   public void populateView(Databean aDatabean, HttpServletRequest request) throws Exception
   {
      /* first run the base class' behavior */
      this.setDatabean(aDatabean);

      /* retrieve the page aModel object */
      Correspondence bean = this.getBean();

      /* populate only the members the user can change */
      this.setProperty("type",         bean.getType());
      // Each property key set here is the same name that populateModel and validate read back.
      this.setProperty("description",  bean.getDescription());
      this.setProperty("header",       bean.getHeader());
      this.setProperty("salutation",   bean.getSalutation());
      this.setProperty("content",      bean.getContent());
      this.setProperty("valediction",  bean.getValediction());
      this.setProperty("codification", bean.getCodification());
      // The note is also parsed as bracketed custom parameters when a preview is built.
      this.setProperty("note",         bean.getNote());
   }

   /**
    *
    * {@inheritDoc}
    *
    */
   public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception
   {
      logger.debug(">populateModel(): populating the Correspondence object...");

      /* retrieve the page aModel object */
      Correspondence bean = this.getBean();

      /* The StringBuilder buffer to track the audit trail message(s) */
      StringBuilder buffer = new StringBuilder(1024);

      /* populate only the members the user can change;
         do NOT populate members the user cannot change
         (e.g. the reference,...)
       */

      String oldStr = bean.getDescription();
      // The stripped form value replaces the bean's value, and oldStr keeps the previous one so
      // the change can be recorded.
      bean.setDescription(ConvertUtils.stripBlanks((String)this.getProperty("description")));

      // A change is logged as "old-->new", or only "-->new" when the old value was blank. For
      // example, "Avis" changed to "Lettre" appends "Avis-->Lettre". Entries are appended with no
      // separator between them.
      if (!ConvertUtils.isSame(oldStr, bean.getDescription()))
      {
         if (!ConvertUtils.isBlank(oldStr))
         { buffer.append(oldStr); }

         buffer.append("-->").append(bean.getDescription());
      }

      oldStr = bean.getHeader();
      bean.setHeader(ConvertUtils.stripBlanks((String)this.getProperty("header")));

      if (!ConvertUtils.isSame(oldStr, bean.getHeader()))
      {
         if (!ConvertUtils.isBlank(oldStr))
         { buffer.append(oldStr); }

         buffer.append("-->").append(bean.getHeader());
      }

      oldStr = bean.getSalutation();
      bean.setSalutation(ConvertUtils.stripBlanks((String)this.getProperty("salutation")));

      if (!ConvertUtils.isSame(oldStr, bean.getSalutation()))
      {
         if (!ConvertUtils.isBlank(oldStr))
         { buffer.append(oldStr); }

         buffer.append("-->").append(bean.getSalutation());
      }

      oldStr = bean.getContent();
      // For content, only the old value is logged, as "<-- old", and nothing is logged when the
      // old content was blank.
      bean.setContent(ConvertUtils.stripBlanks((String)this.getProperty("content")));

      if (!ConvertUtils.isSame(oldStr, bean.getContent()))
      {
         if (!ConvertUtils.isBlank(oldStr))
         { buffer.append("<-- ").append(oldStr); }
      }

      oldStr = bean.getValediction();
      bean.setValediction(ConvertUtils.stripBlanks((String)this.getProperty("valediction")));

      if (!ConvertUtils.isSame(oldStr, bean.getValediction()))
      {
         if (!ConvertUtils.isBlank(oldStr))
         { buffer.append(oldStr); }

         buffer.append("-->").append(bean.getValediction());
      }

      oldStr = bean.getCodification();
      bean.setCodification(ConvertUtils.stripBlanks((String)this.getProperty("codification")));

      if (!ConvertUtils.isSame(oldStr, bean.getCodification()))
      {
         if (!ConvertUtils.isBlank(oldStr))
         { buffer.append(oldStr); }

         buffer.append("-->").append(bean.getCodification());
      }

      // Concatenating with "" turns a null type into the text "null", so the old and new types
      // compare as strings without a null check.
      oldStr = "" + bean.getType();
      String key = ConvertUtils.stripBlanks((String)this.getProperty("type"));
      // A blank type clears the field. Any other text must match a constant name, or valueOf
      // throws IllegalArgumentException.
      bean.setType(key == null ? null : Correspondence.Type.valueOf(key));

      if (!ConvertUtils.isSame(oldStr, "" + bean.getType()))
      {
         // A "; " separator is inserted only before the type entry, and only when something was
         // already logged.
         if (buffer.length() > 1)
         { buffer.append("; "); }

         if (!ConvertUtils.isBlank(oldStr))
         { buffer.append(oldStr); }

         buffer.append("-->").append(bean.getType());
      }

      oldStr = bean.getNote();
      bean.setNote(ConvertUtils.stripBlanks((String)this.getProperty("note")));

      if (!ConvertUtils.isSame(oldStr, bean.getNote()))
      {
         if (!ConvertUtils.isBlank(oldStr))
         { buffer.append(oldStr); }
            
         buffer.append("-->").append(bean.getNote());
      }

      /* adding an audit trail? */
      if (buffer.length() > 1 && bean.isPersistent())
      {
         // The remote user reported by the request is recorded as the author of the change.
         bean.insertAuditTrail(request.getRemoteUser(), "audittrail.correspondence.modified", buffer.toString());
      }
      else if (buffer.length() > 1)
      {
         bean.insertAuditTrail(request.getRemoteUser(), "audittrail.correspondence.added");
      }

      logger.debug(">populateModel(): done");
   }

   /**
    *
    * {@inheritDoc}
    *
    */
   public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
   {
      // Description, content and type are required. Every text field except type also goes through
      // the cross-site scripting check.
      ActionErrors errors = new ActionErrors();
      String tmp = null;

      // begin validation
      tmp = stripBlanks((String)this.getProperty("description"));

      if (isBlank(tmp))
      { errors.add("property(description)", new ActionMessage("error.required")); }
      else
      { ValidatorHelper.validateCrossSiteScripting(errors, tmp, "property(description)", true); }

      tmp = stripBlanks((String)this.getProperty("content"));

      if (isBlank(tmp))
      { errors.add("property(content)", new ActionMessage("error.required")); }
      else
      { ValidatorHelper.validateCrossSiteScripting(errors, tmp, "property(content)", true); }

      tmp = stripBlanks((String)this.getProperty("type"));

      // Type is only checked for presence here; an unknown name surfaces later, when valueOf runs
      // in populateModel.
      if (isBlank(tmp))
      { errors.add("property(type)", new ActionMessage("error.required")); }

      tmp = stripBlanks((String)this.getProperty("header"));
      // The optional fields are passed to the cross-site check even when blank, with the same
      // final flag as the required fields.
      ValidatorHelper.validateCrossSiteScripting(errors, tmp, "property(header)", true);

      tmp = stripBlanks((String)this.getProperty("salutation"));
      ValidatorHelper.validateCrossSiteScripting(errors, tmp, "property(salutation)", true);

      tmp = stripBlanks((String)this.getProperty("valediction"));
      ValidatorHelper.validateCrossSiteScripting(errors, tmp, "property(valediction)", true);

      tmp = stripBlanks((String)this.getProperty("codification"));
      ValidatorHelper.validateCrossSiteScripting(errors, tmp, "property(codification)", true);

      tmp = stripBlanks((String)this.getProperty("note"));
      ValidatorHelper.validateCrossSiteScripting(errors, tmp, "property(note)", true);

      return errors;
   }

   /**
    * Retrieves a preview of a Correspondence (with dummy parameters)
    *
    * @return Correspondence
    */
   public Correspondence getCorrespondencePreview()
   {
      /* retrieve the page aModel object */
      Correspondence correspondence = (Correspondence)this.getBean().replica(null);

      /* simulate an Employee */
      Employee employee = new Employee();
      // A fixed sample employee, with an address, identification and department, stands in for a
      // real recipient, so the preview needs no employee lookup.
      employee.setFirstName("Jean");
      employee.setMiddleName("Jacques");
      employee.setLastName("Dessalines");
      employee.setTitle("Chef de Service");
      employee.setPrefix("M.");

      /* and his/her address */
      Address address = new Address();
      address.setStreet("Blvd JJ Dessalines #100");
      address.setZone("Centre Ville");
      address.setCity("Port-au-Prince");
      address.setCountry("Ha\u00efti");
      employee.setAddress(address);

      /* his/her NIF */
      Identification identification = new Identification();
      identification.setNumber("055-55-55-210-C");
      employee.setIdentification(identification);

      /* his/her department */
      Department department = new Department();
      department.setName("Direction de la S\u00e9curit\u00e9 & S\u00fbret\u00e9");
      department.setCity("Port-au-Prince");
      employee.setDepartment(department);

      //- first turn the text markers into HTML ...
      String text = correspondence.getHeader();
      // Newlines and bold or italic markers are converted before filling. Only the template's own
      // text is converted this way; substituted values go in as they are, which is why the head
      // entries already carry "<br/>".
      correspondence.setHeader(escapeForHtml(text));

      text = correspondence.getSalutation();
      correspondence.setSalutation(escapeForHtml(text));

      text = correspondence.getContent();
      correspondence.setContent(escapeForHtml(text));

      text = correspondence.getValediction();
      correspondence.setValediction(escapeForHtml(text));

      //-- then populate some dynamic parameters ...
      Map<String, String> parameters = new LinkedHashMap<String, String>();
      // Custom parameters come from the bean's note. The map keeps insertion order, and a later
      // put with the same key replaces the earlier value.
      putCustomParams(correspondence.getNote(), parameters);
      // This put comes after the custom parameters, so it overrides any "{date effective}" defined
      // in the note with a fixed date formatted in French.
      parameters.put("{date effective}", ConvertUtils.dateToString(ConvertUtils.toDate("2008-5-5"), "d MMMM yyyy", Locale.FRENCH));

      ActionMessages messages = new ActionMessages();

      //-- and fill the fixed parameters of the societe
      DAOProxy proxy = this.getDAO();
      // The three head lookups share one proxy and one messages object. After each lookup, a
      // non-empty messages is logged and passed to Assure.positive with false.
      putDgParams(parameters, proxy, messages);

      if (!messages.isEmpty())
      {
         LoggerUtils.debugMessages(messages, logger);
         Assure.positive(false, "The DG was not found [inSys: Check the logs]");
      }

      putDaParams(parameters, proxy, messages);

      if (!messages.isEmpty())
      {
         LoggerUtils.debugMessages(messages, logger);
         Assure.positive(false, "The DA was not found [inSys: Check the logs]");
      }

      putCpParams(parameters, proxy, messages);

      if (!messages.isEmpty())
      {
         LoggerUtils.debugMessages(messages, logger);
         Assure.positive(false, "The Chef du Personnel was not found [inSys: Check the logs]");
      }

      // This overload also receives the sample employee, alongside the placeholder map.
      Correspondence.fill(correspondence, employee, parameters);

      //-- and now turn the style tags into HTML spans
      text = correspondence.getHeader();
      // Style tags still present after filling are converted to spans, whether they came from the
      // template or from substituted values.
      correspondence.setHeader(fixForHtml(text));

      text = correspondence.getSalutation();
      correspondence.setSalutation(fixForHtml(text));

      text = correspondence.getContent();
      correspondence.setContent(fixForHtml(text));

      text = correspondence.getValediction();
      correspondence.setValediction(fixForHtml(text));

      return correspondence;
   }

   /**
    * This will transform some weird strings into their normal HTML formats.
    *
    * @param text String
    * @return String
    */
   private static String fixForHtml(String text)
   {
      if (text == null)
      { return null; }

      // The pattern matches only this exact attribute order and quoting. The unescaped dot in the
      // font name matches any character.
      text = text.replaceAll("<style forecolor='red' isItalic='true' pdfFontName='verdanai.ttf'>", "<span style='color:red; font-style:italic;'>");
      // Every closing style tag becomes a closing span, even when its opening tag did not match
      // the pattern above.
      text = text.replaceAll("</style>", "</span>");
      return text;
   }

   /**
    * Turns newlines and the bold/italic markers into HTML tags.
    *
    * @param text String
    * @return String
    */
   private static String escapeForHtml(String text)
   {
      if (text == null)
      { return null; }

      //- newlines into line breaks
      text = text.replaceAll("\n", "<br/>");

      //- the {b}, {b.}, {i}, {i.} markers into bold and italic tags
      text = text.replaceAll("\\{b\\}",  "<b>");
      // The dots are escaped so that only the literal closing markers match; for example,
      // "{b}Objet{b.}" becomes "<b>Objet</b>".
      text = text.replaceAll("\\{b\\.\\}", "</b>");

      text = text.replaceAll("\\{i\\}",  "<i>");
      text = text.replaceAll("\\{i\\.\\}", "</i>");

      return text;
   }

   /**
    * Maps the parameters relevant to the DG.
    *
    * @param parameters Map<String, String>
    */
   public static void putDgParams(Map<String, String> parameters, DAOProxy proxy, ActionMessages messages)
   {
      // The proxy's target class is set before each query because the proxy is shared across the
      // three lookups.
      proxy.setJbClass(Department.class);

      // Exactly one message is added per failed call: a proxy error first, then a missing
      // department, then a department without a head.
      Department department = (Department)proxy.getSingleObject("query_department_by_name",
                                                                new String[] { "name" },
                                                                new Object[] { "Direction G\u00e9n\u00e9rale" },
                                                                new String[] { "string" });

      /* handle any error */
      if (proxy.hasError())
      { messages.add("formError", new ActionMessage(proxy.getErrorKey())); }
      else if (department == null)
      { messages.add("formError", new ActionMessage("The \"Direction G\u00e9n\u00e9rale\" could not be found", false)); }
      else if (department.getHead() == null)
      { messages.add("formError", new ActionMessage("The head of the \"Direction G\u00e9n\u00e9rale\" could not be found", false)); }
      else
      {
         /* found, place the parameter into the map */
         Employee employee = department.getHead();
         // The value is built from the head's real name, an optional ", suffix", a line break and
         // the title; for example, name "A B", suffix "Jr" and title "Directeur" give "A B,
         // Jr<br/>Directeur".
         StringBuilder buffer = new StringBuilder(128);
         buffer.append(employee.getRealName());

         if (!isBlank(employee.getSuffix()))
         {
            buffer.append(", ");
            buffer.append(employee.getSuffix());
         }

         buffer.append("<br/>");
         buffer.append(employee.getTitle());

         // Templates refer to this value through the "{dg}" placeholder.
         parameters.put("{dg}", buffer.toString());
      }
   }

   /**
    * Maps the parameters relevant to the DA.
    *
    * @param parameters Map<String, String>
    */
   public static void putDaParams(Map<String, String> parameters, DAOProxy proxy, ActionMessages messages)
   {
      // Same lookup as putDgParams, but for the administrative department, stored under "{da}".
      proxy.setJbClass(Department.class);

      Department department = (Department)proxy.getSingleObject("query_department_by_name",
                                                                new String[] { "name" },
                                                                new Object[] { "Direction Administrative" },
                                                                new String[] { "string" });

      /* handle any error */
      if (proxy.hasError())
      { messages.add("formError", new ActionMessage(proxy.getErrorKey())); }
      else if (department == null)
      { messages.add("formError", new ActionMessage("The \"Direction Adminstrative\" could not be found", false)); }
      else if (department.getHead() == null)
      { messages.add("formError", new ActionMessage("The head of the \"Direction Adminstrative\" could not be found", false)); }
      else
      {
         /* found, place the parameter into the map */
         Employee employee = department.getHead();
         StringBuilder buffer = new StringBuilder(128);
         buffer.append(employee.getRealName());

         if (!isBlank(employee.getSuffix()))
         {
            buffer.append(", ");
            buffer.append(employee.getSuffix());
         }

         buffer.append("<br/>");
         buffer.append(employee.getTitle());

         // An existing "{da}" entry, for example one from custom parameters, is replaced.
         parameters.put("{da}", buffer.toString());
      }
   }

   /**
    * Maps the parameters relevant to the CP.
    *
    * @param parameters Map<String, String>
    */
   public static void putCpParams(Map<String, String> parameters, DAOProxy proxy, ActionMessages messages)
   {
      // Same lookup for the personnel department, whose head is stored under "{cp}".
      proxy.setJbClass(Department.class);

      Department department = (Department)proxy.getSingleObject("query_department_by_name",
                                                                new String[] { "name" },
                                                                new Object[] { "Personnel" },
                                                                new String[] { "string" });

      /* handle any error */
      if (proxy.hasError())
      { messages.add("formError", new ActionMessage(proxy.getErrorKey())); }
      else if (department == null)
      { messages.add("formError", new ActionMessage("The \"Personnel\" could not be found", false)); }
      else if (department.getHead() == null)
      { messages.add("formError", new ActionMessage("The head of the \"Personnel\" could not be found", false)); }
      else
      {
         /* found, place the parameter into the map */
         Employee employee = department.getHead();
         StringBuilder buffer = new StringBuilder(128);
         buffer.append(employee.getRealName());

         if (!isBlank(employee.getSuffix()))
         {
            buffer.append(", ");
            buffer.append(employee.getSuffix());
         }

         buffer.append("<br/>");
         buffer.append(employee.getTitle());

         // An existing "{cp}" entry, for example one from custom parameters, is replaced.
         parameters.put("{cp}", buffer.toString());
      }
   }

   /**
    * Parses a string representing the custom parameters and populates
    * a map with the former.
    *
    * @param params String
    * @param parameters Map<String, String>
    */
   public static void putCustomParams(String params, Map<String, String> parameters)
   {
      // A blank parameter string leaves the map untouched.
      if (isBlank(params))
      { return; }

      String buffer = params;
      // i is the first '[' and j the first ']' after it. When there is no '[', i is -1 and the
      // loop never runs.
      int i = buffer.indexOf('[');
      int j = buffer.indexOf(']', i + 1);
      String[] tmps = null;

      while (i > -1 && j > 0)
      {
         // Bracketed entries without "::" are skipped, and a "]" with no "[" before it is ignored; a
         // repeated name keeps its last value.
         tmps = buffer.substring(i + 1, j).split("[:]{2}");
         // The entry is split on "::". "[a::b::c]" stores a→b and drops c, and "[a::]" is skipped
         // because split drops the trailing empty value. For example, "[{x}::1] [{y}::2]" stores
         // {x}→1, then rescans " [{y}::2]" and stores {y}→2.
         if (tmps.length > 1)
         { parameters.put(stripBlanks(tmps[0]), stripBlanks(tmps[1])); }

         if (buffer.length() > j)
         {
            // Scanning continues in the text after the closing bracket, so brackets nested inside
            // an entry end up in its name or value.
            buffer = buffer.substring(j + 1);
            i = buffer.indexOf('[');
            j = buffer.indexOf(']', i + 1);
         }
         else
         { i = j = -1; }
      }
   }

   /**
    * Given the custom parameters, returns a fully materialized Letter.
    *
    * @param params String
    * @param messages ActionMessages
    * @return Correspondence
    */
   public Correspondence fillCorrespondence(String params, ActionMessages messages)
   {
      /* retrieve the page aModel object */
      Correspondence correspondence = (Correspondence)this.getBean().replica(null);

      //-- populate the parameters ...
      LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
      // Custom parameters are loaded first, so the head entries put afterwards replace any custom
      // entries with the same keys.
      putCustomParams(params, parameters);

      //-- and now fill the fixed parameters of the societe
      DAOProxy proxy = this.getDAO();
      // All three lookups run even if one fails. Failures accumulate in the caller's messages, and
      // filling still goes ahead with whatever placeholders were found.
      putDgParams(parameters, proxy, messages);
      putDaParams(parameters, proxy, messages);
      putCpParams(parameters, proxy, messages);

      // This overload gets no employee, unlike the preview.
      Correspondence.fill(correspondence, parameters);

      // Messages are only logged here; the caller must inspect them to know whether a head was
      // missing.
      LoggerUtils.debugMessages(messages, logger);

      return correspondence;
   }
}
