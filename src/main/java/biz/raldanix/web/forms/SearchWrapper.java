package biz.raldanix.web.forms;

import biz.raldanix.base.SearchCompositeField;
import biz.raldanix.base.SearchCriteria;
import biz.raldanix.base.SearchElement;
import biz.raldanix.dao.hibernate.HqlJoin;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.TypeUtils;
import biz.raldanix.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

/**
 * 
 *	A wrapper object for search forms.
 * 	Has its current search criteria object, 
 *  and the locale and resources. 
 */
public class SearchWrapper {
	
	protected static Log logger = LogFactory.getLog(SearchWrapper.class);
	
	private SearchCriteria criteria;
	private SearchElement se1;
	private SearchElement se2;
	private SearchElement se3;
	private SearchElement se4;
	private SearchElement se5;
	private SearchElement se6;
	private SearchElement se7;	
	private SearchElement se8;
	private SearchElement se9;
	private SearchElement se10;
	private String[] negation;
	
	private MessageResources resources;
	private Locale locale;
	
	private String selectClause;
	private String whereClause;
	private String orderByClause;
	
	/**
	 * Maps bean aliases to the joins needed when
	 * search parameters refer to another bean
	 * than the view bean of the current WebForm.
	 */
	private Map<String,HqlJoin> joinRegistry;
	
	
	public SearchWrapper() {
		super();

		criteria=new SearchCriteria();
		se1=new SearchElement();
		se2=new SearchElement();
		se3=new SearchElement();
		se4=new SearchElement();
		se5=new SearchElement();
		se6=new SearchElement();
		se7=new SearchElement();
		se8=new SearchElement();
		se9=new SearchElement();
		se10=new SearchElement();
		negation=new String[10];
	}
	
	public SearchWrapper(MessageResources resources,Locale locale) {
		this();
		this.resources=resources;
		this.locale=locale;
	}
	
	public void setCriteria(SearchCriteria criteria) {
		this.criteria=criteria;
	}
	public SearchCriteria getCriteria() {
		return this.criteria;
	}
	
	public void setResources(MessageResources resources) {
		this.resources=resources;
	}
	public MessageResources getResources() {
		return resources;
	}
	
	public void setLocale(Locale locale) {
		this.locale=locale;
	}
	public Locale getLocale() {
		return locale;
	}
	
	public void setSelectClause (String select)
	{selectClause=select;}
	
	public String getSelectClause ()
	{return selectClause;}
	
	public String getOrderByClause() {
		return orderByClause;
	}

	public void setOrderByClause(String orderByClause) {
		this.orderByClause = orderByClause;
	}

	public void setWhereClause (String where)
	{whereClause=where;}
	
	public String getWhereClause () {
		if (whereClause==null)
			return " WHERE ";
		return whereClause;
	}

	/**
	 * @param joinRegistry the joinRegistry to set
	 */
	public void setJoinRegistry(Map<String,HqlJoin> joinRegistry) {
		this.joinRegistry = joinRegistry;
	}

	/**
	 * @return the joinRegistry
	 */
	public Map<String,HqlJoin> getJoinRegistry() {
		return joinRegistry;
	}

	public String[] getNegation() {
		return negation;
	}

	public void setNegation(String[] negation) {
		this.negation = negation;
	}

	public void setElement1(SearchElement se1) {
		this.se1 = se1;
	}

	public SearchElement getElement1() {
		return se1;
	}

	public void setElement2(SearchElement se2) {
		this.se2 = se2;
	}

	public SearchElement getElement2() {
		return se2;
	}

	public void setElement3(SearchElement se3) {
		this.se3 = se3;
	}

	public SearchElement getElement3() {
		return se3;
	}

	public void setElement4(SearchElement se4) {
		this.se4 = se4;
	}

	public SearchElement getElement4() {
		return se4;
	}

	public void setElement5(SearchElement se5) {
		this.se5 = se5;
	}

	public SearchElement getElement5() {
		return se5;
	}

	public void setElement6(SearchElement se6) {
		this.se6 = se6;
	}

	public SearchElement getElement6() {
		return se6;
	}

	public void setElement7(SearchElement se7) {
		this.se7 = se7;
	}

	public SearchElement getElement7() {
		return se7;
	}

	public void setElement8(SearchElement se8) {
		this.se8 = se8;
	}

	public SearchElement getElement8() {
		return se8;
	}

	public void setElement9(SearchElement se9) {
		this.se9 = se9;
	}

	public SearchElement getElement9() {
		return se9;
	}

	public void setElement10(SearchElement se10) {
		this.se10 = se10;
	}

	public SearchElement getElement10() {
		return se10;
	}


	/**
	 * Linking logic for elements in HQL, as opposed to Java operations
	 */
	public List<LabelValueBean> getLogicValues () {
		Locale locale=getLocale();
        if (locale==null) {
            locale=new Locale("fr", "FR");
        }
        List<LabelValueBean> list=new ArrayList<LabelValueBean>();
        list.add(new LabelValueBean(
        		resources.getMessage(locale, "search.text.and"),
        		"AND"));
        
        list.add(new LabelValueBean(
        		resources.getMessage(locale, "search.text.or"),
        		"OR"));
		return list;
	}
	
	/**
	 * Block values (A, B, C) used to group search elements.
	 */
	public List<LabelValueBean> getBlockLogicValues () {
		Locale locale=getLocale();
        if (locale==null) {
            locale=new Locale("fr", "FR");
        }
        List<LabelValueBean> list=new ArrayList<LabelValueBean>();
        list.add(new LabelValueBean(
        		resources.getMessage(locale, "search.text.block-a"),
        		"A"));
        list.add(new LabelValueBean(
        		resources.getMessage(locale, "search.text.block-b"),
        		"B"));
        list.add(new LabelValueBean(
        		resources.getMessage(locale, "search.text.block-c"),
        		"C"));
		return list;
	}
	
	/**
	 * Comparison operators.
	 */
	public List<LabelValueBean> getOperators () {
		Locale locale=getLocale();
        if (locale==null) {
            locale=new Locale("fr", "FR");
        }
	        List<LabelValueBean> list=new ArrayList<LabelValueBean>();
	        list.add(new LabelValueBean(
	        		resources.getMessage(locale, "search.text.equal"),
	        		"="));
	        list.add(new LabelValueBean(
	        		resources.getMessage(locale, "search.text.less"),
	        		"<"));
	        list.add(new LabelValueBean(
	        		resources.getMessage(locale, "search.text.less-equal"),
	        		"<="));
	        list.add(new LabelValueBean(
	        		resources.getMessage(locale, "search.text.greater"),
	        		">"));
	        list.add(new LabelValueBean(
	        		resources.getMessage(locale, "search.text.greater-equal"),
	        		">="));
	        list.add(new LabelValueBean(
	        		resources.getMessage(locale, "search.text.like"),
	        		"LIKE"));
	        list.add(new LabelValueBean(
	        		resources.getMessage(locale, "search.text.between"),
	        		"BETWEEN"));
	        list.add(new LabelValueBean(
	        		resources.getMessage(locale, "search.text.in"),
	        		"IN"));
	        list.add(new LabelValueBean(
	        		resources.getMessage(locale, "search.text.null"),
	        		"IS NULL"));
			
			return list;
	}

/**
 * @return		The HQL statement to run
 */
	public String getQuery () throws Exception {
		logger.debug(">getSearchQuery(): entering");
		
		if (this.criteria.getElements() == null) {
			logger.error("calling getQuery with null elements");
			return null;
		}
		
		String s= criteria.getStatement();
		logger.debug(">getSearchQuery(): sql statement ["+s+']');
		return s;
	}
	
	/**
	 * Clears the previous search settings.
	 */	
	public void reset (ActionMapping mapping, HttpServletRequest request) {
		this.criteria.setElements(null);
		this.se1=new SearchElement();
		this.se2=new SearchElement();
		this.se3=new SearchElement();
		this.se4=new SearchElement();
		this.se5=new SearchElement();
		this.se6=new SearchElement();
		this.se7=new SearchElement();
		this.se8=new SearchElement();
		this.se9=new SearchElement();
		this.se10=new SearchElement();
		
		this.negation=new String[10];
	}

	public ActionErrors validate (final ActionMapping mapping, HttpServletRequest request,
			final StringBuilder humanText) {
		
		ActionErrors errors=new ActionErrors();
		this.criteria.setElements(null);
		
		Map<String,SearchElement> elements=this.getNonEmptyElements();
		if (elements==null || elements.isEmpty()) {
			errors.add("formError", new ActionMessage("error.search.at.least.one.parameter.needed"));
			return errors;
		}
		
		logger.debug("validate: starting SELECT CLAUSE=" + selectClause);
		
		this.criteria.setWhere(this.getWhereClause());
		logger.debug("validate: starting WHERE CLAUSE=" + this.criteria.getWhereClause());
		
		criteria.setSelect(selectClause);
		this.parseCompositeFields(elements, errors);
		if (!errors.isEmpty()) return errors;
		
		criteria.setOrderBy(orderByClause);
		
		TreeSet<HqlJoin> uniquejoins = new TreeSet<HqlJoin> ();
		
		String elementname=null;
		SearchElement element=null;
		for (Iterator<String> it=elements.keySet().iterator(); it.hasNext(); ) {
			elementname=it.next();
			logger.debug(MessageFormat.format("validate: {0}",elementname));
			element=elements.get(elementname);
			
			String displaytext = element.displayText();
			if (!ConvertUtils.isBlank(displaytext)) {
				if (humanText.length()>0) {
					humanText.append("; ");
				}
				humanText.append(displaytext);
			}
			
			if (ConvertUtils.isBlank(element.getOperator())) {
				errors.add(elementname, new ActionMessage("error.search.operator.required"));
				continue;
			}
			
			if (element.getType()==null || ConvertUtils.isBlank(element.getField())) {
				//it usually shouldn't be possible to get that error because element.getField()
				//cannot be blank as we exclude empty requests earlier.
				continue;
			}
			
			logger.debug(MessageFormat.format("validate: Field={0}; Operator={1}",element.getField(),element.getOperator()));
			
			//extract a join, if the field is prefixed with a '$' (default join name delimiter).
			//Validate that we have a Join defined for the searched entity "$Entity.field" expression,
			//and collect it for the select clause
			this.extractJoin(uniquejoins, element, errors);
			
			try { //Verify that the search request matches the property type that we are looking at
				if (ConvertUtils.isBlank(TypeUtils.stripType(element.getValue())) && !"IS NULL".equals(element.getOperator()) && !"IS NOT NULL".equals(element.getOperator())) {
					errors.add(elementname, new ActionMessage("error.search.value.required"));
				} else {
					if ("BETWEEN".equals(element.getOperator()) || "NOT BETWEEN".equals(element.getOperator())) {
						if (!element.getValue().matches("^(.+ [Ee][tT]? .+)|(.+ [Aa][Nn][Dd] .+)$")) {
							errors.add(elementname, new ActionMessage("error.search.between"));
						} else {
							String [] n=element.getBetweenElements();
							if (n==null || ConvertUtils.isBlank(n[0]) || ConvertUtils.isBlank(n[1]) || n.length>2 || n.length<2) {
								//Exactly 2 elements are necessary when using the BETWEEN operator
								errors.add(elementname, new ActionMessage("error.search.between"));
							} else {
								//verify each between element individually
								for (String tq : n) {
									TypeUtils.convert(tq, element.getType());
								}
							}
						}
					} else if ("IN".equals(element.getOperator()) || "NOT IN".equals(element.getOperator())) {
						
						//verify each in element individually
						String [] ins=element.getInElements();
						if (ins==null) {
							errors.add(elementname, new ActionMessage("error.search.in"));
						} else {
							for (String tq : ins) {
								TypeUtils.convert(tq, element.getType());
							}
						}
					} else if (!("IS NULL".equals(element.getOperator()) || "IS NOT NULL".equals(element.getOperator()))) {
						TypeUtils.convert(element.getValue(), element.getType());
					}
				}
			} catch (IsManTypeConversionException se) {
				logger.debug(MessageFormat.format("validate: conversion exception value:{0}; Type:{1}", element.getValue(), element.getType()),se);
				errors.add(elementname, new ActionMessage("error.type-conversion"));
			} catch (Exception se) {
				logger.debug(MessageFormat.format("validate: exception value:{0}; Type:{1}", element.getValue(), element.getType()),se);
				errors.add(elementname, new ActionMessage(se.getMessage(), false));
			} finally {
				if (errors.isEmpty()) {
					this.criteria.insert(element);
					logger.debug("validate: successful type check");
				}
			}
		}
		
		if (errors.isEmpty()) {
			//append (non-duplicate) SQL Join expression to the select clause
			this.addJoins(uniquejoins);
			
			//any last sanity checks?
			if (criteria.getWhereClause()==null) {
				errors.add("statusMessages", new ActionMessage("error.search.invalid"));
			}
		}
		
		logger.debug("validate: errors.size ="+errors.size());
		return errors;
	}
	
	/**
	 * Composes the fields beginning with '#', then removes the empty search elements.
	 */
	@SuppressWarnings("unchecked")
	private void parseCompositeFields(Map<String,SearchElement> searchElements, ActionMessages errors) {
		if (searchElements==null) {
			return;
		}
		
		//Identify fields that begin with the hash char
		//Load the corresponding classes and add the entries
		//to be processed subsequently
		Map<SearchElement, SearchCompositeField> compositeFields=new HashMap<SearchElement, SearchCompositeField>();
		for (SearchElement se : searchElements.values()) {
			if (se!=null && se.getField()!=null && se.getField().charAt(0)=='#') {
				logger.debug(MessageFormat.format("parseCompositeFields(): parsing {0}", se.getField()));
				try {
					Class<?> scfClass = Class.forName(se.getType(), false, SearchWrapper.class.getClassLoader());
					if (!SearchCompositeField.class.isAssignableFrom(scfClass)) {
						throw new ClassNotFoundException(se.getType());
					}
					compositeFields.put(se, (SearchCompositeField) scfClass.newInstance());
				} catch (ClassNotFoundException cnfe) {
					logger.error("ClassNotFoundException:",cnfe);
					errors.add("formError", new ActionMessage(cnfe.getMessage(), false));
				} catch (InstantiationException ie) {
					logger.error("InstantiationException:",ie);
					errors.add("formError", new ActionMessage(ie.getMessage(), false));
				} catch (IllegalAccessException iae) {
					logger.error("IllegalAccessException:",iae);
					errors.add("formError", new ActionMessage(iae.getMessage(), false));
				}
			}
		}
		
		if (!compositeFields.isEmpty()) {
			logger.debug("parseCompositeFields(): found "+compositeFields.size()+" fields");
			//iterate through each field of these composite fields
			for (Map.Entry<SearchElement, SearchCompositeField> scfentry : compositeFields.entrySet()) {
				if (errors.isEmpty() && scfentry.getValue()!=null) {
					logger.debug("parseCompositeFields(): scf.compose");
					try {
						scfentry.getValue().compose(searchElements, scfentry.getKey(), this.criteria);
					} catch (IsManException ie) {
						logger.debug("IsManException:",ie);
						Utils.toActionMessages(ie, errors);
					}
				}
			}
		}
		
		//Above, we need to make use of the elements marked #..., but hereafter, no.
		//Clean up what is left
		
		//remove search fields that are empty
		for (Iterator<Map.Entry<String,SearchElement>> it=searchElements.entrySet().iterator(); it.hasNext(); ) {
			if ((it.next().getValue()).isEmpty())
				it.remove();
		}
	}
	
	
	/**
	 * Should the element have a field beginning with '$', then we
	 * attempt to find the corresponding join for use later.
	 * If the beanname portion (part left of the dot) doesn't
	 * correspond to an entry in the SearchWrapper.joinRegistry, an error is added.
	 */
	private void extractJoin(final Collection<HqlJoin> uniquejoins, final SearchElement element, final ActionMessages errors) {
		//Any registered searchable field that requires a join starts with a '$' as the
		//first character.  The rest of the field name must be in the format beanalias.propertyName.
		if (element.getField().charAt(0)=='$') {
			String beanname=element.getField().substring(1, element.getField().indexOf('.'));
			logger.debug("extractJoin: beanname="+beanname);
			if (joinRegistry==null || joinRegistry.isEmpty() || !joinRegistry.containsKey(beanname)) {
				//we didn't find the join alias in the current join map
				//build an error message for it
				errors.add("formError", new ActionMessage("error.search.join.empty", beanname));
			} else {
				//we found it: strip the '$' from the field
				//and collect the join
				String type = element.getType();
				element.setField(element.getField().substring(1));
				element.setType(type);
				HqlJoin join=joinRegistry.get(beanname);
				logger.debug("extractJoin: join="+join.toString());
				uniquejoins.add(join);
				
				if (join.hasParent()) {
					//also add the parent join expression
					join=joinRegistry.get(join.getParentAlias());
					uniquejoins.add(join);
					logger.debug("extractJoin: parent join=" + join.toString());
				}
			}
		}
	}
	
	private void addJoins(final Collection<HqlJoin> uniquejoins) {
		if (uniquejoins.isEmpty()) return;
		//append to the select clause
		for (HqlJoin join : uniquejoins) {
			criteria.appendSelect(join.toString());
		}
	}
	
	/**
	 * We use a TreeMap so the order in which the search elements are called is always the same.
	 */
	private Map<String,SearchElement> getNonEmptyElements () {
		Map<String,SearchElement> m=new TreeMap<String,SearchElement>();
		SearchElement[] elements=new SearchElement[] {
				this.se1,
				this.se2,
				this.se3,
				this.se4,
				this.se5,
				this.se6,
				this.se7,
				this.se8,
				this.se9,
				this.se10};
		
		for (int i=0; i<elements.length; i++) {
			SearchElement s=elements[i];
			if (ConvertUtils.isBlank(s.getField())) {
				continue;
			} else {
				//i is one less than the search element number
				m.put("search.element"+(i+1), s);
				//set the proper negation
				if (!ConvertUtils.isBlank(negation[i])) s.negateOperator();
			}
		}
		
		return m;
	}
}
