/*
 * Acts as a JasperReports expression compiler. compileUnits turns every expression of every unit
 * into three script strings (default, old and estimated) and stores them by expression id as the
 * unit's compile data. loadEvaluator later wraps that map in a NashornEvaluator. At fill time
 * customizedInit gets the engine and binds the fill's parameters, fields and variables, plus the
 * evaluator itself, under the names the scripts use. Each evaluate call then compiles its script
 * once, caches it, and runs it against those bindings. The engine and bindings are set only in
 * customizedInit, so init must come before any evaluation.
 */
package com.melrinia.sinker.export.compilers;

import net.sf.jasperreports.compilers.JavaScriptCompilerBase;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.design.JRCompilationUnit;
import net.sf.jasperreports.engine.design.JRSourceCompileTask;
import net.sf.jasperreports.engine.fill.JREvaluator;
import net.sf.jasperreports.engine.fill.JRFillField;
import net.sf.jasperreports.engine.fill.JRFillParameter;
import net.sf.jasperreports.engine.fill.JRFillVariable;
import net.sf.jasperreports.engine.util.JRExpressionUtil;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Compiles report expressions as JavaScript run by the Nashorn engine (javax.script name
 * "nashorn", from org.openjdk.nashorn:nashorn-core). Expressions are kept as script text in the
 * compiled report, in the form JasperReports' JavaScript compilers write: $P{X} becomes
 * param_X.getValue(), $F{X} field_X.getValue() (getOldValue() for old values), $V{X} var_X with
 * getValue/getOldValue/getEstimatedValue, $R{key} _jreval.str('key'). Forms of any expression
 * language are accepted.
 */
public class NashornExpressionCompiler extends JavaScriptCompilerBase {

    public NashornExpressionCompiler(JasperReportsContext jasperReportsContext) {
        super(jasperReportsContext);
    }

    @Override
    protected void checkLanguage(String language) throws JRException {
        // Every form of the application is compiled here, whatever language it names.
    }

    @Override
    protected String compileUnits(JRCompilationUnit[] units, String classpath, File tempDirFile) throws JRException {
        // Nothing is written to tempDirFile or to the classpath; all output goes into each unit's
        // compile data.
        for (JRCompilationUnit unit : units) {
            JRSourceCompileTask task = unit.getCompileTask();
            HashMap<Integer, String[]> compileData = new HashMap<>();
            for (JRExpression expression : task.getExpressions()) {
                // The array order is fixed: index 0 is the default script, 1 the old one, and 2
                // the estimated one. These are the indexes that evaluate, evaluateOld and
                // evaluateEstimated read.
                compileData.put(task.getExpressionId(expression), new String[]{
                        toScript(expression, defaultExpressionCreator()),
                        toScript(expression, oldExpressionCreator()),
                        toScript(expression, estimatedExpressionCreator())});
            }
            unit.setCompileData(compileData);
        }
        // The base class reads a null result as no compilation errors.
        return null;
    }

    private static String toScript(JRExpression expression, ScriptExpressionVisitor visitor) {
        // visitChunks feeds the expression's text chunks and its $P, $F, $V and $R chunks to the
        // visitor. The visitor builds the script text returned here.
        JRExpressionUtil.visitChunks(expression, visitor);
        return visitor.getScript();
    }

    /**
     * The compile data is a HashMap of expression id to its default, old and estimated scripts.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected JREvaluator loadEvaluator(Serializable compileData, String unitName) throws JRException {
        // Compile data of any other form is rejected with a JRException that names the unit.
        if (!(compileData instanceof HashMap)) {
            throw new JRException("Неверные данные компиляции отчета " + unitName);
        }
        return new NashornEvaluator((Map<Integer, String[]>) compileData);
    }

    /**
     * Evaluates the stored scripts; parameters, fields and variables of the fill are bound under
     * the names the scripts use.
     */
    static class NashornEvaluator extends JREvaluator {
        private final Map<Integer, String[]> compileData;
        /**
         * Compiled scripts are cached by their text, so an expression evaluated for every row is
         * parsed only once. Identical texts share one entry.
         */
        private final Map<String, CompiledScript> scripts = new HashMap<>();
        private ScriptEngine engine;
        private Bindings bindings;

        NashornEvaluator(Map<Integer, String[]> compileData) {
            this.compileData = compileData;
        }

        @Override
        protected void customizedInit(Map<String, JRFillParameter> parameters, Map<String, JRFillField> fields,
                                      Map<String, JRFillVariable> variables) throws JRException {
            // The engine is looked up by name at init. Without Nashorn on the classpath, the fill
            // fails here with a JRException.
            engine = new ScriptEngineManager().getEngineByName("nashorn");
            if (engine == null) {
                throw new JRException("Не найден интерпретатор JavaScript Nashorn");
            }
            bindings = engine.createBindings();
            for (Map.Entry<String, JRFillParameter> entry : parameters.entrySet()) {
                // getParameterVar, getFieldVar and getVariableVar produce the names the scripts
                // were written with; for example, parameter X is bound as param_X.
                bindings.put(getParameterVar(entry.getKey()), entry.getValue());
            }
            for (Map.Entry<String, JRFillField> entry : fields.entrySet()) {
                bindings.put(getFieldVar(entry.getKey()), entry.getValue());
            }
            for (Map.Entry<String, JRFillVariable> entry : variables.entrySet()) {
                bindings.put(getVariableVar(entry.getKey()), entry.getValue());
            }
            // Binding the evaluator as _jreval lets $R{key} scripts call its str method.
            bindings.put("_jreval", this);
        }

        @Override
        protected Object evaluate(int id) throws Throwable {
            // Each evaluate variant reads its own column of the stored array: 0 here, 1 for old
            // values, 2 for estimated ones.
            return run(compileData.get(id)[0]);
        }

        @Override
        protected Object evaluateOld(int id) throws Throwable {
            return run(compileData.get(id)[1]);
        }

        @Override
        protected Object evaluateEstimated(int id) throws Throwable {
            return run(compileData.get(id)[2]);
        }

        private Object run(String script) throws ScriptException {
            CompiledScript compiled = scripts.get(script);
            if (compiled == null) {
                // A script is compiled the first time its text is seen, so a syntax error surfaces
                // as a ScriptException from that evaluate call.
                compiled = ((Compilable) engine).compile(script);
                scripts.put(script, compiled);
            }
            // All scripts run against the single bindings object. They therefore see the live fill
            // objects that were bound at init.
            Object result = compiled.eval(bindings);
            // JavaScript strings may come back as other CharSequence implementations.
            return result instanceof CharSequence && !(result instanceof String) ? result.toString() : result;
        }
    }
}
