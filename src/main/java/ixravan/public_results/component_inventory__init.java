/*
 * Defines the Clojure namespace ixravan.public-results.component-inventory in the running runtime
 * when the JVM initialises this class. First, `__init0` fills the static fields with the namespace
 * symbol, the interned vars and their metadata maps. Then `load` reads those fields to enter the
 * namespace, set its metadata and bind a root value to each var in turn. The static fields are the
 * only state shared between the two methods, so `__init0` must finish before `load` runs. The
 * static initializer enforces that order and wraps `load` in pushed thread bindings that it always
 * pops.
 */
package ixravan.public_results;

import clojure.lang.AFn;
import clojure.lang.AReference;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.Namespace;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Loads the namespace ixravan.public-results.component-inventory once, when the JVM initialises
 * this class. The JVM runs that initialisation at most once per class loader and blocks other
 * threads until it finishes.
 */
public class component_inventory__init {
    /**
     * Holds clojure.core/in-ns, which `load` calls first to switch into the namespace.
     */
    public static Var const__0;
    /**
     * The namespace symbol; its own metadata carries the namespace doc string, so it stays
     * readable while the symbol is passed to in-ns.
     */
    public static AFn const__1;
    /**
     * The same doc map as the symbol's metadata, installed on the Namespace object itself by
     * `resetMeta` in `load`.
     */
    public static AFn const__3;
    /**
     * The clojure.core symbol; `load` compares the namespace symbol against it to decide whether
     * to run the transactional step.
     */
    public static AFn const__4;
    /**
     * From here on, each Var field is followed by the map that `load` attaches to it as metadata
     * before binding its root, except that const__43 is followed by both its map and its plain
     * value.
     */
    public static Var const__5;
    public static AFn const__14;
    public static Var const__15;
    public static AFn const__18;
    public static Var const__19;
    public static AFn const__22;
    public static Var const__23;
    public static AFn const__26;
    public static Var const__27;
    public static AFn const__30;
    public static Var const__31;
    public static AFn const__34;
    public static Var const__35;
    public static AFn const__38;
    public static Var const__39;
    public static AFn const__42;
    public static Var const__43;
    public static AFn const__45;
    /**
     * Boxed Long root value for max-unmapped-folders; unlike every other var here, it is bound to
     * a value rather than a function object.
     */
    public static Object const__46;
    public static Var const__47;
    public static AFn const__50;
    public static Var const__51;
    public static AFn const__54;
    public static Var const__55;
    public static AFn const__58;
    public static Var const__59;
    public static AFn const__62;
    public static Var const__63;
    public static AFn const__66;
    public static Var const__67;
    public static AFn const__70;
    public static Var const__71;
    public static AFn const__74;
    public static Var const__75;
    public static AFn const__78;
    static {
        // Must run first, because `load` reads every field and would fail on a null field
        // otherwise.
        __init0();
        // Looks up this class by name only to get its class loader, then pushes thread bindings
        // for the current namespace and that loader so that the in-ns call in `load` changes a
        // thread binding rather than a global root.
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("ixravan.public_results.component_inventory__init").getClassLoader());
        try {
            load();
        }
        finally {
            // Runs even when `load` throws, so the bindings pushed above never leak into the
            // thread that triggered class initialisation.
            Var.popThreadBindings();
        }
    }
    /**
     * Public and static, so it can be called again; a repeat call re-enters the namespace and
     * rebinds every var root to a fresh instance.
     */
    public static void load() {
        // Any failure in the steps below propagates out of the static initializer, which leaves
        // this class unusable in its loader.
        try {
            ((IFn)const__0.getRawRoot()).invoke(const__1);
            ((AReference)Namespace.find((Symbol)const__1)).resetMeta((IPersistentMap)const__3);
            ((IFn)new component_inventory$loading__6814__auto____115563()).invoke();
            // Symbol equality compares only namespace and name, ignoring metadata; the namespace
            // symbol here is never clojure.core, so this branch always runs.
            if (!((Symbol)const__1).equals(const__4)) {
                // Runs the step inside an STM transaction, so any ref changes it makes commit
                // together and are retried on a conflict.
                LockingTransaction.runInTransaction((Callable)new component_inventory$fn__115712());
            }
            {
                // Each block below follows the same pattern. It takes a var already interned in
                // `__init0`, replaces its metadata, then binds its root, so callers see :private,
                // :arglists and :doc as soon as the root is visible.
                Var var = const__5;
                // `setMeta` replaces the var's whole metadata map rather than merging into it.
                var.setMeta((IPersistentMap)const__14);
                // `bindRoot` sets the root seen by every thread that has no binding of its own for
                // this var.
                var.bindRoot(new component_inventory$architectural_hotspot_rows());
            }
            {
                Var var = const__15;
                var.setMeta((IPersistentMap)const__18);
                var.bindRoot(new component_inventory$public_code_health());
            }
            {
                Var var = const__19;
                var.setMeta((IPersistentMap)const__22);
                var.bindRoot(new component_inventory$last_modified());
            }
            {
                Var var = const__23;
                var.setMeta((IPersistentMap)const__26);
                // The trailing _QMARK_ in the class name stands for the question mark in the var
                // name uplift-target?.
                var.bindRoot(new component_inventory$uplift_target_QMARK_());
            }
            {
                Var var = const__27;
                var.setMeta((IPersistentMap)const__30);
                var.bindRoot(new component_inventory$offboarding_risk_QMARK_());
            }
            {
                Var var = const__31;
                var.setMeta((IPersistentMap)const__34);
                var.bindRoot(new component_inventory$file_counts());
            }
            {
                Var var = const__35;
                var.setMeta((IPersistentMap)const__38);
                var.bindRoot(new component_inventory$public_component_inventory_row());
            }
            {
                Var var = const__39;
                var.setMeta((IPersistentMap)const__42);
                var.bindRoot(new component_inventory$sum_of());
            }
            {
                // This var's metadata has no :arglists because its root is a plain value, not a
                // function.
                Var var = const__43;
                var.setMeta((IPersistentMap)const__45);
                // Binds the boxed Long 10 built in `__init0`; because it is the root, every thread
                // reads 10 unless it rebinds the var.
                var.bindRoot(const__46);
            }
            {
                Var var = const__47;
                var.setMeta((IPersistentMap)const__50);
                var.bindRoot(new component_inventory$top_unmapped_folders());
            }
            {
                Var var = const__51;
                var.setMeta((IPersistentMap)const__54);
                var.bindRoot(new component_inventory$unmapped_files_summary());
            }
            {
                Var var = const__55;
                var.setMeta((IPersistentMap)const__58);
                var.bindRoot(new component_inventory$component_inventory_summary());
            }
            {
                Var var = const__59;
                var.setMeta((IPersistentMap)const__62);
                var.bindRoot(new component_inventory$sort_key_by_descending_change_frequency_then_name());
            }
            {
                Var var = const__63;
                var.setMeta((IPersistentMap)const__66);
                var.bindRoot(new component_inventory$series_by_component());
            }
            {
                Var var = const__67;
                var.setMeta((IPersistentMap)const__70);
                // The first of the three vars whose metadata lacks :private; the preceding
                // fourteen are all marked private.
                var.bindRoot(new component_inventory$build_from_results());
            }
            {
                Var var = const__71;
                var.setMeta((IPersistentMap)const__74);
                var.bindRoot(new component_inventory$build());
            }
            {
                Var var = const__75;
                var.setMeta((IPersistentMap)const__78);
                // The last binding; once it returns, all seventeen vars of the namespace have
                // roots.
                var.bindRoot(new component_inventory$read_component_inventory());
            }
        }
        catch (Throwable t) {
            // `Util.sneakyThrow` rethrows checked exceptions unchanged even though this method
            // declares none; the throw keyword only satisfies Java's flow analysis.
            throw Util.sneakyThrow(t);
        }
    }
    /**
     * Fills every field only by interning and building data, calling none of the namespace's
     * functions, so it can run before anything has been loaded.
     */
    public static void __init0() {
        // `RT.var` looks up the var by namespace and name, interning it if absent, so the same Var
        // object is returned on every call.
        const__0 = (RT.var("clojure.core", "in-ns"));
        // Attaches the namespace doc string to the symbol as metadata; `withMeta` returns a new
        // symbol, leaving the interned one untouched.
        const__1 = ((AFn)((IObj)Symbol.intern(null, "ixravan.public-results.component-inventory")).withMeta(RT.map(RT.keyword(null, "doc"), "Builds the public component inventory from analysis artifacts: each\n   architectural component's change frequency, Code Health, knowledge and team,\n   together with counts of its files that are hotspots, uplift targets and\n   off-boarding risks. Files that match no component aren't a component; the\n   summary reports them instead.\n\n   Commit-based metrics come from the architectural-level analyses, since\n   summing file revisions would count a commit once per file it touches. Code\n   Health comes from the same series as the Code Health summary and trend, so\n   all endpoints agree on a component's score.")));
        const__3 = ((AFn)RT.map(RT.keyword(null, "doc"), "Builds the public component inventory from analysis artifacts: each\n   architectural component's change frequency, Code Health, knowledge and team,\n   together with counts of its files that are hotspots, uplift targets and\n   off-boarding risks. Files that match no component aren't a component; the\n   summary reports them instead.\n\n   Commit-based metrics come from the architectural-level analyses, since\n   summing file revisions would count a commit once per file it touches. Code\n   Health comes from the same series as the Code Health summary and trend, so\n   all endpoints agree on a component's score."));
        // Carries no metadata, so only its namespace and name matter to the equality check in
        // `load`.
        const__4 = (Symbol.intern(null, "clojure.core"));
        // Interning here creates the namespace if needed and makes the var exist before `load`
        // gives it a root.
        const__5 = (RT.var("ixravan.public-results.component-inventory", "architectural-hotspot-rows"));
        // Each metadata map has :private, :arglists with one vector of argument symbols per arity,
        // and source position keys; for example, this one records a single arity taking
        // architectural-hotspots-csv-path.
        const__14 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "architectural-hotspots-csv-path")) })), RT.keyword(null, "line"), 25, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__15 = (RT.var("ixravan.public-results.component-inventory", "public-code-health"));
        const__18 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "series"), Symbol.intern(null, "metric")) })), RT.keyword(null, "line"), 32, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__19 = (RT.var("ixravan.public-results.component-inventory", "last-modified"));
        const__22 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "files")) })), RT.keyword(null, "doc"), "A component was last modified when its most recently modified file was.", RT.keyword(null, "line"), 40, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__23 = (RT.var("ixravan.public-results.component-inventory", "uplift-target?"));
        const__26 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "file")) })), RT.keyword(null, "line"), 50, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__27 = (RT.var("ixravan.public-results.component-inventory", "offboarding-risk?"));
        const__30 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "file")) })), RT.keyword(null, "line"), 54, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__31 = (RT.var("ixravan.public-results.component-inventory", "file-counts"));
        const__34 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "files")) })), RT.keyword(null, "line"), 58, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__35 = (RT.var("ixravan.public-results.component-inventory", "public-component-inventory-row"));
        // The arglists hold map-destructuring forms, so this function takes two maps: one
        // supplying social-data, series-by-component and files-by-component, and a row supplying
        // module, revisions and code.
        const__38 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(RT.map(RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "social-data"), Symbol.intern(null, "series-by-component"), Symbol.intern(null, "files-by-component"))), RT.map(RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "module"), Symbol.intern(null, "revisions"), Symbol.intern(null, "code")))) })), RT.keyword(null, "line"), 65, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__39 = (RT.var("ixravan.public-results.component-inventory", "sum-of"));
        const__42 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "k"), Symbol.intern(null, "components")) })), RT.keyword(null, "line"), 80, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__43 = (RT.var("ixravan.public-results.component-inventory", "max-unmapped-folders"));
        // Has no :arglists, matching the plain value bound to this var in `load`.
        const__45 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), 84, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__46 = 10L;
        const__47 = (RT.var("ixravan.public-results.component-inventory", "top-unmapped-folders"));
        const__50 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "unmapped-files")) })), RT.keyword(null, "line"), 86, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__51 = (RT.var("ixravan.public-results.component-inventory", "unmapped-files-summary"));
        const__54 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "unmapped-files")) })), RT.keyword(null, "doc"), "Files that match no component, and the folders holding most of them, to\n   guide where new components would cover the most code.", RT.keyword(null, "line"), 95, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__55 = (RT.var("ixravan.public-results.component-inventory", "component-inventory-summary"));
        const__58 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "components"), Symbol.intern(null, "unmapped-files")) })), RT.keyword(null, "line"), 102, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__59 = (RT.var("ixravan.public-results.component-inventory", "sort-key-by-descending-change-frequency-then-name"));
        // Its single argument is a map destructured for the keys changeFrequency and name.
        const__62 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(RT.map(RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "changeFrequency"), Symbol.intern(null, "name")))) })), RT.keyword(null, "line"), 110, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__63 = (RT.var("ixravan.public-results.component-inventory", "series-by-component"));
        const__66 = ((AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(Symbol.intern(null, "code-health-trend")) })), RT.keyword(null, "line"), 114, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__67 = (RT.var("ixravan.public-results.component-inventory", "build-from-results"));
        // Omits :private, so this var is public; it takes a map with project and time-now, and a
        // map with the four pre-loaded result sets named in its doc.
        const__70 = ((AFn)RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(RT.map(RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "project"), Symbol.intern(null, "time-now"))), RT.map(RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "architectural-hotspots"), Symbol.intern(null, "code-health-trend"), Symbol.intern(null, "files"), Symbol.intern(null, "social-data")))) })), RT.keyword(null, "doc"), "Builds the public component inventory from pre-loaded analysis results:\n   the architectural-level hotspot rows, the public Code Health trend, the\n   public file inventory rows and the component-level social data.", RT.keyword(null, "line"), 118, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__71 = (RT.var("ixravan.public-results.component-inventory", "build"));
        // Its single arity has four parameters: a context map, destructured for analysis-path-fn
        // and architectural-transformations and kept whole as context, followed by project,
        // observations and file-inventory.
        const__74 = ((AFn)RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(RT.map(RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "analysis-path-fn"), Symbol.intern(null, "architectural-transformations")), RT.keyword(null, "as"), Symbol.intern(null, "context")), Symbol.intern(null, "project"), Symbol.intern(null, "observations"), Symbol.intern(null, "file-inventory")) })), RT.keyword(null, "doc"), "Builds the public component inventory, or nil when the project defines no\n   architectural components.", RT.keyword(null, "line"), 137, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
        const__75 = (RT.var("ixravan.public-results.component-inventory", "read-component-inventory"));
        // Public, taking a single map from which it reads only analysis-path-fn.
        const__78 = ((AFn)RT.map(RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[] { Tuple.create(RT.map(RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "analysis-path-fn")))) })), RT.keyword(null, "doc"), "Reads the packaged public component inventory from disk, if present.", RT.keyword(null, "line"), 150, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/public_results/component_inventory.clj"));
    }
}
