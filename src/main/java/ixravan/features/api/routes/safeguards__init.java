/*
 * Registers a Clojure namespace of REST route definitions for Code Health safeguards when the
 * class is first initialized. The static block first calls __init0, which fills every constant
 * field with vars, keywords, symbols, quoted forms and metadata maps. It then pushes thread
 * bindings for the namespace and class loader, and runs load, which reads those constants. load
 * switches into the namespace, attaches its doc map, registers two clojure.spec specs, and binds
 * root values for a page limit, a private response helper map and five route-building functions.
 * The pushed bindings are always popped, even when load throws.
 */
package ixravan.features.api.routes;

import clojure.lang.AFn;
import clojure.lang.AReference;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.Namespace;
import clojure.lang.PersistentHashSet;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class safeguards__init {
    /**
     * Each const field is assigned exactly once by __init0 and then only read, mostly by load;
     * gaps in the numbering have no effect on behaviour.
     */
    public static Var const__0;
    public static AFn const__1;
    public static AFn const__3;
    public static AFn const__4;
    public static Var const__5;
    public static AFn const__12;
    public static Object const__13;
    public static Var const__14;
    public static Keyword const__15;
    public static Object const__16;
    public static Var const__17;
    public static AFn const__18;
    public static Var const__19;
    public static Keyword const__20;
    public static AFn const__21;
    public static AFn const__22;
    public static Var const__23;
    public static AFn const__26;
    public static Keyword const__27;
    public static Var const__28;
    public static Keyword const__29;
    public static Var const__30;
    public static Keyword const__31;
    public static Var const__32;
    public static Var const__33;
    public static AFn const__37;
    public static Var const__38;
    public static AFn const__41;
    public static Var const__42;
    public static AFn const__45;
    public static Var const__46;
    public static AFn const__49;
    public static Var const__50;
    public static AFn const__53;

    /**
     * Steps run in a fixed order: later steps use vars defined or referenced earlier, so the
     * namespace must exist before any var in it gets metadata or a root value.
     */
    public static void load() {
        try {
            ((IFn)const__0.getRawRoot()).invoke(const__1);
            // in-ns on the previous line creates the namespace if needed, so this lookup finds it
            // and resetMeta can replace its metadata with the doc map in const__3.
            Object namespace = Namespace.find((Symbol)const__1);
            ((AReference)namespace).resetMeta((IPersistentMap)const__3);
            ((IFn)(new safeguards$loading__6814__auto____128653())).invoke();
            // Symbol equality compares namespace and name; this namespace symbol never equals
            // clojure.core, so the function is always run inside an STM transaction via
            // LockingTransaction.
            if (!((Symbol)const__1).equals(const__4)) {
                LockingTransaction.runInTransaction((Callable)(new safeguards$fn__129336()));
            }

            // The metadata marks this var :const, so code compiled against it may inline the value
            // rather than read the var at runtime.
            Var outcomesPageLimit = const__5;
            outcomesPageLimit.setMeta((IPersistentMap)const__12);
            // The root is the boxed Long 100 from const__13, not an int.
            outcomesPageLimit.bindRoot(const__13);
            ((IFn)const__14.getRawRoot()).invoke(const__15, const__16, ((IFn)const__17.getRawRoot()).invoke(const__18, Tuple.create(const__19.getRawRoot(), new safeguards$fn__129340(), new safeguards$fn__129342()), null));
            ((IFn)const__14.getRawRoot()).invoke(const__20, const__21, const__22);
            Var responseConfig = const__23;
            // The :private flag keeps this var out of the namespace's public mappings.
            responseConfig.setMeta((IPersistentMap)const__26);
            // getRawRoot is evaluated now, so the map holds the function values the three util.api
            // vars have at load time; rebinding those vars later does not change this map.
            responseConfig.bindRoot(RT.mapUniqueKeys(const__27, const__28.getRawRoot(), const__29, const__30.getRawRoot(), const__31, const__32.getRawRoot()));
            // Each route var below gets metadata first (arglists, doc, source position) and then a
            // fresh function instance as its root, so callers see documented arglists as soon as
            // the var has a value.
            Var prSafeguardsRoutes = const__33;
            prSafeguardsRoutes.setMeta((IPersistentMap)const__37);
            prSafeguardsRoutes.bindRoot(new safeguards$pr_safeguards_routes());
            Var projectMcpSafeguardsRoutes = const__38;
            projectMcpSafeguardsRoutes.setMeta((IPersistentMap)const__41);
            projectMcpSafeguardsRoutes.bindRoot(new safeguards$project_mcp_safeguards_routes());
            Var safeguardsRoutes = const__42;
            safeguardsRoutes.setMeta((IPersistentMap)const__45);
            safeguardsRoutes.bindRoot(new safeguards$safeguards_routes());
            Var mcpSafeguardsRoutes = const__46;
            mcpSafeguardsRoutes.setMeta((IPersistentMap)const__49);
            mcpSafeguardsRoutes.bindRoot(new safeguards$mcp_safeguards_routes());
            Var subRoutes = const__50;
            subRoutes.setMeta((IPersistentMap)const__53);
            subRoutes.bindRoot(new safeguards$sub_routes());
        } catch (Throwable thrown) {
            // Passes any Throwable, including checked exceptions, to the caller unchanged instead
            // of wrapping it.
            throw rethrow$(thrown);
        }

    }

    /**
     * Must run before load, because load dereferences these fields and would hit nulls otherwise.
     */
    public static void __init0() {
        const__0 = RT.var("clojure.core", "in-ns");
        // The namespace symbol carries the same doc map that is later set on the namespace object
        // itself from const__3.
        const__1 = (AFn)((IObj)(Symbol.intern(null, "ixravan.features.api.routes.safeguards"))).withMeta(RT.map(RT.keyword(null, "doc"), "REST API routes for Code Health safeguards.\n   Provides endpoints for Code Health quality gate insights and outcomes\n   from various sources (PR analyses, MCP, IDE integrations).\n   \n   Route structure:\n   - PR (project-scoped): /code-health/projects/:id/safeguards/pr/{insights|outcomes}\n   - MCP (user-scoped):   /code-health/safeguards/mcp/{insights|outcomes}"));
        const__3 = (AFn)RT.map(RT.keyword(null, "doc"), "REST API routes for Code Health safeguards.\n   Provides endpoints for Code Health quality gate insights and outcomes\n   from various sources (PR analyses, MCP, IDE integrations).\n   \n   Route structure:\n   - PR (project-scoped): /code-health/projects/:id/safeguards/pr/{insights|outcomes}\n   - MCP (user-scoped):   /code-health/safeguards/mcp/{insights|outcomes}");
        const__4 = Symbol.intern(null, "clojure.core");
        const__5 = RT.var("ixravan.features.api.routes.safeguards", "outcomes-page-limit");
        // Source position plus :const true; the map is attached to outcomes-page-limit in load.
        const__12 = (AFn)RT.map(RT.keyword(null, "const"), Boolean.TRUE, RT.keyword(null, "line"), 23, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api/routes/safeguards.clj");
        const__13 = 100L;
        // def-impl takes a spec keyword, the quoted form used when describing or explaining the
        // spec, and the spec object, and registers them in the spec registry.
        const__14 = RT.var("clojure.spec.alpha", "def-impl");
        // Key for a date spec: a value passes only if it is a string, is non-empty, and fully
        // matches the regex held by the YYYY-MM-DD var. For example, an empty string passes
        // string? but fails the non-empty check, so the regex is never tried.
        const__15 = RT.keyword("ixravan.features.api.routes.safeguards", "date_type");
        // Quoted description of the date spec with generated argument names; it is only data for
        // reporting, while the actual checks are the function objects built in load.
        const__16 = ((IObj)(PersistentList.create(Arrays.asList(new Object[]{Symbol.intern("clojure.spec.alpha", "and"), Symbol.intern("clojure.core", "string?"), (PersistentList.create(Arrays.asList(new Object[]{Symbol.intern(null, "fn*"), Tuple.create(Symbol.intern(null, "p1__129338#")), (((IObj)(PersistentList.create(Arrays.asList(new Object[]{Symbol.intern("clojure.core", "not"), (((IObj)(PersistentList.create(Arrays.asList(new Object[]{Symbol.intern("clojure.core", "empty?"), Symbol.intern(null, "p1__129338#")})))).withMeta(RT.map(RT.keyword(null, "line"), 24, RT.keyword(null, "column"), 41)))})))).withMeta(RT.map(RT.keyword(null, "line"), 24, RT.keyword(null, "column"), 36)))}))), (PersistentList.create(Arrays.asList(new Object[]{Symbol.intern(null, "fn*"), Tuple.create(Symbol.intern(null, "p1__129339#")), (((IObj)(PersistentList.create(Arrays.asList(new Object[]{Symbol.intern("clojure.core", "re-matches"), Symbol.intern("ixravan.features.api.spec.common", "YYYY-MM-DD"), Symbol.intern(null, "p1__129339#")})))).withMeta(RT.map(RT.keyword(null, "line"), 24, RT.keyword(null, "column"), 54)))})))})))).withMeta(RT.map(RT.keyword(null, "line"), 24, RT.keyword(null, "column"), 20));
        const__17 = RT.var("clojure.spec.alpha", "and-spec-impl");
        // Same predicates written with % arguments; and-spec-impl receives this as its form vector
        // alongside the matching predicate functions.
        const__18 = (AFn)Tuple.create(Symbol.intern("clojure.core", "string?"), (PersistentList.create(Arrays.asList(new Object[]{Symbol.intern("clojure.core", "fn"), Tuple.create(Symbol.intern(null, "%")), (((IObj)(PersistentList.create(Arrays.asList(new Object[]{Symbol.intern("clojure.core", "not"), (((IObj)(PersistentList.create(Arrays.asList(new Object[]{Symbol.intern("clojure.core", "empty?"), Symbol.intern(null, "%")})))).withMeta(RT.map(RT.keyword(null, "line"), 24, RT.keyword(null, "column"), 41)))})))).withMeta(RT.map(RT.keyword(null, "line"), 24, RT.keyword(null, "column"), 36)))}))), (PersistentList.create(Arrays.asList(new Object[]{Symbol.intern("clojure.core", "fn"), Tuple.create(Symbol.intern(null, "%")), (((IObj)(PersistentList.create(Arrays.asList(new Object[]{Symbol.intern("clojure.core", "re-matches"), Symbol.intern("ixravan.features.api.spec.common", "YYYY-MM-DD"), Symbol.intern(null, "%")})))).withMeta(RT.map(RT.keyword(null, "line"), 24, RT.keyword(null, "column"), 54)))}))));
        // Its root, the string? function, is the first predicate checked, so non-strings are
        // rejected before empty? or re-matches run.
        const__19 = RT.var("clojure.core", "string?");
        // Key for a period spec: a set used as a spec accepts only its exact members, so "weekly"
        // and "monthly" pass while "Weekly" or "daily" fail because set lookup is case-sensitive
        // and returns nil.
        const__20 = RT.keyword("ixravan.features.api.routes.safeguards", "mcp_period");
        const__21 = PersistentHashSet.create(new Object[]{"weekly", "monthly"});
        // A second set with identical contents, passed as the spec object while const__21 is
        // passed as its form.
        const__22 = PersistentHashSet.create(new Object[]{"weekly", "monthly"});
        const__23 = RT.var("ixravan.features.api.routes.safeguards", "response-config");
        // :private flag plus source position for response-config.
        const__26 = (AFn)RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), 27, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api/routes/safeguards.clj");
        const__27 = RT.keyword(null, "ok");
        const__28 = RT.var("ixravan.features.util.api", "ok");
        const__29 = RT.keyword(null, "not-found");
        const__30 = RT.var("ixravan.features.util.api", "not-found");
        const__31 = RT.keyword(null, "paginated-list-result");
        const__32 = RT.var("ixravan.features.util.api", "paginated-list-result");
        const__33 = RT.var("ixravan.features.api.routes.safeguards", "pr-safeguards-routes");
        // Arglists show this builder takes a system and a project id; three of the route vars
        // share this shape.
        const__37 = (AFn)RT.map(RT.keyword(null, "arglists"), (PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "system"), Symbol.intern(null, "project-id"))}))), RT.keyword(null, "doc"), "Routes for PR-based Code Health safeguard endpoints.\n   Provides insights and outcomes from PR/delta analyses.", RT.keyword(null, "line"), 32, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api/routes/safeguards.clj");
        const__38 = RT.var("ixravan.features.api.routes.safeguards", "project-mcp-safeguards-routes");
        const__41 = (AFn)RT.map(RT.keyword(null, "arglists"), (PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "system"), Symbol.intern(null, "project-id"))}))), RT.keyword(null, "doc"), "Project-scoped MCP safeguard insights and outcomes.", RT.keyword(null, "line"), 58, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api/routes/safeguards.clj");
        const__42 = RT.var("ixravan.features.api.routes.safeguards", "safeguards-routes");
        const__45 = (AFn)RT.map(RT.keyword(null, "arglists"), (PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "system"), Symbol.intern(null, "project-id"))}))), RT.keyword(null, "doc"), "Routes for all Code Health safeguard sources.\n   PR and MCP safeguards are project-scoped.", RT.keyword(null, "line"), 79, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api/routes/safeguards.clj");
        const__46 = RT.var("ixravan.features.api.routes.safeguards", "mcp-safeguards-routes");
        // Arglists take only a system, matching the user-scoped MCP routes described in the doc.
        const__49 = (AFn)RT.map(RT.keyword(null, "arglists"), (PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "system"))}))), RT.keyword(null, "doc"), "Routes for MCP-based Code Health safeguard endpoints.\n   User-scoped: returns insights and outcomes for the authenticated user.", RT.keyword(null, "line"), 88, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api/routes/safeguards.clj");
        const__50 = RT.var("ixravan.features.api.routes.safeguards", "sub-routes");
        // Also takes only a system; per its doc, this is the entry point combining PR and MCP
        // routes behind a feature flag.
        const__53 = (AFn)RT.map(RT.keyword(null, "arglists"), (PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "system"))}))), RT.keyword(null, "doc"), "Top-level routes for Code Health safeguards API.\n   Feature flag controlled.\n   PR safeguards are project-scoped under /projects/:project-id/safeguards/pr/...\n   MCP safeguards are user-scoped under /safeguards/mcp/...", RT.keyword(null, "line"), 131, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api/routes/safeguards.clj");
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so the same Throwable object is thrown
        // without a checked-exception declaration, and the return type lets callers write throw
        // rethrow$(...).
        throw (T) thrown;
    }

    static {
        // Constants are built before any binding is pushed, so a failure here skips the pushed
        // bindings and needs no pop.
        __init0();
        // Pushes thread bindings for the current namespace and loader so that code run during load
        // resolves classes through this class's loader.
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("ixravan.features.api.routes.safeguards__init").getClassLoader());

        try {
            // Runs all the definitions, which needs the constants built by __init0.
            load();
        } finally {
            // Pops exactly the bindings pushed above, even if load throws, so the thread's
            // namespace and loader are restored.
            Var.popThreadBindings();
        }
    }
}
