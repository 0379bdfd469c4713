package biz.raldanix.rule.drools;

import biz.raldanix.rule.Agent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.drools.RuleBase;
import org.drools.RuleBaseFactory;
import org.drools.StatefulSession;
import org.drools.StatelessSession;
import org.drools.compiler.PackageBuilder;
import org.drools.compiler.PackageBuilderConfiguration;

/**
 * An agent that enforces rules.
 *
 */
public class AgentImpl implements Agent, Serializable {
    /**
     * Each enforce call reads and compiles the rules file again before running it.
     */
    private static final long serialVersionUID = -6420247930693568216L;
    protected static Log logger = LogFactory.getLog(AgentImpl.class);
    /**
     * When the class loader is null this is read as a file system path; otherwise it is a
     * classpath resource name.
     */
    private String  url;        // URL for rule
    private String  dslUrl;

    public AgentImpl() {
    }

    public AgentImpl(String fileUrl) {
        this.url = fileUrl;
    }

    public static Agent getInstance(String sUrl) {
        return new AgentImpl(sUrl);
    }

    @Override
    public void setFileUrl(String sUrl) {
        this.url = sUrl;
    }

    @Override
    public String getFileUrl() {
        return this.url;
    }

    public String getDslUrl() {
        return dslUrl;
    }

    public void setDslUrl(String dslUrl) {
        this.dslUrl = dslUrl;
    }

    /**
     * Enforces the rules.
     *
     * @param objects -
     *            The objects to pass to the rule engine
     * @return Returns true once the rules have been executed. An
     *          exception is thrown if there's a problem executing the rules.
     */
    @Override
    public boolean enforce(Object[] objects) throws Exception {
        return enforce(objects, null);
    }

    /**
     * Enforces the rules.
     *
     * @param objects -
     *            The objects to pass to the rule engine
     * @param globals -
     *            Correlate String names to global objects to be passed to the
     *            rules.
     * @return Returns true once the rules have been executed. An
     *          exception is thrown if there's a problem executing the rules.
     */
    @Override
    public boolean enforce(Object[] objects, Map<String, Object> globals) throws Exception {
        // The shorter overloads pass this class's own class loader, so for them url must be a
        // classpath resource.
        return enforce(objects, globals, getClass().getClassLoader());
    }

    /**
     * Enforces the business rules against a collection of objects.
     *
     * @param objects -
     *            The objects to pass to the rule engine
     * @return Returns true if the rules were executed or false if an error
     *          occurred.
     */
    @Override
    public boolean enforceMultiple(Collection objects, Map<String, Object> globals)
            throws Exception {
        return enforceMultiple(objects, globals, getClass().getClassLoader());
    }

    /**
     * Uses a stateful session: the facts are inserted first, then the globals are set, all rules
     * fire once, and the session is disposed. Exceptions reach the caller.
     */
    public boolean enforceStatefull(Object[] objects, Map<String, Object> globalVars,
            ClassLoader loader) throws Exception {
        Reader reader = null;
        if (loader == null)
            reader = new InputStreamReader(new FileInputStream(url));
        else
            reader = new InputStreamReader(loader.getResourceAsStream(url));

        RuleBase ruleBase;
        try {
            ruleBase = buildRuleBase2(reader);
        } finally {
            reader.close();
        }
        StatefulSession session = ruleBase.newStatefulSession();
        try {
            if (objects != null) {
                for (Object o : objects) {
                    session.insert(o);
                }
            }

            // Set globals, if provided
            if (globalVars != null) {
                for (Iterator iter = globalVars.entrySet().iterator(); iter
                        .hasNext();) {
                    Map.Entry me = (Map.Entry) iter.next();
                    session.setGlobal((String) me.getKey(), me.getValue());
                }
            }
            session.fireAllRules();
        } finally {
            session.dispose();
        }
        return true;
    }

    /**
     * Enforces the business rules.
     *
     * @param objects -
     *            The objects to pass to the rule engine
     * @param globals -
     *            Correlate String names to global objects to be passed to the
     *            rules.
     * @param ruleResourceClassLoader -
     *            Rules classpath.
     * @return Returns true once the rules have been executed. An
     *          exception is thrown if there's a problem executing the rules.
     */
    @Override
    public boolean enforce(Object[] objects, Map<String, Object> globalVars,
            ClassLoader loader) throws Exception {
        Reader reader = null;
        if (loader == null)
            reader = new InputStreamReader(new FileInputStream(url));
        else
            reader = new InputStreamReader(loader.getResourceAsStream(url));

        RuleBase ruleBase;
        try {
            ruleBase = buildRuleBase2(reader);
        } finally {
            reader.close();
        }
        // A stateless session runs one execute call per batch of facts given to it.
        StatelessSession session = ruleBase.newStatelessSession();

        // Set globals, if provided
        if (globalVars != null) {
            for (Iterator iter = globalVars.entrySet().iterator(); iter
                    .hasNext();) {
                Map.Entry me = (Map.Entry) iter.next();
                session.setGlobal((String) me.getKey(), me.getValue());
            }
        }

        // The whole array goes in as one batch, so a rule can match objects from the same array
        // together.
        session.execute(objects);

        return true;
    }

    /**
     * Enforces the business rules against a collection of objects.
     *
     * @param objects -
     *            The objects to pass to the rule engine
     * @return Returns true if the rules were executed or false if an error
     *          occurred.
     */
    @Override
    public boolean enforceMultiple(Collection objects, Map<String, Object> globalVars,
            ClassLoader loader) throws Exception {
        // Unlike enforce, a failure here is logged and reported as false instead of thrown. Only
        // closing the reader can still throw.
        Reader reader = null;
        boolean ret = false;
        try {
            if (loader == null)
                reader = new InputStreamReader(new FileInputStream(url));
            else
                reader = new InputStreamReader(loader.getResourceAsStream(url));
            RuleBase ruleBase = buildRuleBase2(reader);
            StatelessSession session = ruleBase.newStatelessSession();

            // Set globals, if provided
            if (globalVars != null) {
                for (Iterator iter = globalVars.entrySet().iterator(); iter
                        .hasNext();) {
                    Map.Entry me = (Map.Entry) iter.next();
                    session.setGlobal((String) me.getKey(), me.getValue());
                }
            }

            for (Iterator iter = objects.iterator(); iter.hasNext();) {
                Object element = iter.next();
                // Each element runs in its own execute call, so a rule never sees two elements of
                // the collection together. The globals set above apply to every call.
                session.execute(element);
            }
            ret = true;
        } catch (FileNotFoundException e) {
            logger.error("Errors found:", e);
            ret = false;
        } catch (Exception e) {
            logger.error("Errors found:", e);
            ret = false;
        } finally {
            if (reader != null)
                reader.close();
        }
        return ret;
    }

    /**
     * Reads and parses the rules file and builds a RuleBase from it.
     *
     * @param url -
     *            Physical reference to rules configuration file.
     * @return RuleBase Returns the constructed RuleBase object
     * @exception Exception
     *                if errors occur while parsing and constructing the RuleBase
     *                instances.
     */
    private static RuleBase buildRuleBase(String url)
            throws Exception {
        FileInputStream fis = new FileInputStream(url);
        InputStreamReader reader = new InputStreamReader(fis);

        Properties properties = new Properties();
        // Java code in the rule files is compiled with the Janino compiler.
        properties.setProperty("drools.dialect.java.compiler", "JANINO");
        PackageBuilderConfiguration cfg = new PackageBuilderConfiguration(
                properties);
        PackageBuilder builder = new PackageBuilder(cfg);
        builder.addPackageFromDrl(reader);
        // Get the DRL package generated from the source
        org.drools.rule.Package pkg = builder.getPackage();
        // Instantiate a rule base
        RuleBase ruleBase = RuleBaseFactory.newRuleBase();
        // Add the package to the rule base
        ruleBase.addPackage(pkg);
        return ruleBase;
    }

    /**
     * The reader is not closed here; the caller owns it.
     */
    private static RuleBase buildRuleBase2(Reader reader)
            throws Exception {
        Properties properties = new Properties();
        properties.setProperty("drools.dialect.java.compiler", "JANINO");
        PackageBuilderConfiguration cfg = new PackageBuilderConfiguration(
                properties);
        PackageBuilder builder = new PackageBuilder(cfg);
        builder.addPackageFromDrl(reader);
        org.drools.rule.Package pkg = builder.getPackage();
        RuleBase ruleBase = RuleBaseFactory.newRuleBase();
        ruleBase.addPackage(pkg);
        return ruleBase;
    }

}
