/*
 * Loads a Clojure namespace of MCP safeguard insights, outcomes and user views. It builds symbols,
 * keywords, metadata maps and constant sets, then binds each var's root to a function object or a
 * value. The static block first runs the three initConstants methods, which assign every static
 * field. It then pushes namespace and loader thread bindings and calls load(), and pops those
 * bindings whether or not load() succeeds. load() makes the namespace current, resets its metadata
 * and runs two setup calls. It then sets each var's metadata and binds its root, in ascending
 * order of the recorded :line, and default-queries and period-dependencies are maps built from
 * roots that must already be bound.
 */
package ixravan.features.api_reborn.safeguards;

import clojure.lang.AFn;
import clojure.lang.AReference;
import clojure.lang.Compiler;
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

import java.time.Clock;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Initializing this class loads the namespace ixravan.features.api-reborn.safeguards.mcp. It
 * interns the namespace's vars, sets their metadata and binds their roots. JVM class
 * initialization runs this once per class loader.
 */
public class mcp__init
{
  /**
   * The clojure.core/in-ns var; load() calls its root with namespaceSymbol to create the namespace
   * if needed and make it current.
   */
  public static Var inNsVar;
  /**
   * Name symbol of the namespace, carrying the same :doc map as namespaceMeta; Symbol equality
   * ignores metadata, so this map plays no part when load() compares the name with
   * clojureCoreSymbol.
   */
  public static AFn namespaceSymbol;
  /**
   * Metadata installed on the Namespace object itself with resetMeta, separate from the metadata
   * on the name symbol.
   */
  public static AFn namespaceMeta;
  /**
   * Compared with namespaceSymbol in load(); the two names differ, so the guarded transaction
   * there always runs for this namespace.
   */
  public static AFn clojureCoreSymbol;
  /**
   * Each Var field below pairs with a Meta field: load() installs the map with setMeta and only
   * then binds the root, so a var's metadata is in place before its value is.
   */
  public static Var mcpEventPrefixVar;
  public static AFn mcpEventPrefixMeta;
  public static Var clockVar;
  public static AFn clockMeta;
  public static Var defaultQueriesVar;
  public static AFn defaultQueriesMeta;
  /**
   * The keyword and Var fields from here to getEventsByTypePrefixAndAccountVar form ten pairs, and
   * each becomes one entry of default-queries: the keyword maps to the root of a function var in
   * the events-db namespace.
   */
  public static Keyword safeguardEventsPagedKeyword;
  public static Var getSafeguardEventsPagedVar;
  public static Keyword userRefsPagedKeyword;
  public static Var getUserRefsPagedByTypePrefixVar;
  public static Keyword eventsKeyword;
  public static Var getEventsByTypePrefixVar;
  public static Keyword userPageMetadataKeyword;
  public static Var getUserPageMetadataVar;
  public static Keyword countActiveUsersKeyword;
  public static Var countActiveDistinctUsersByTypePrefixVar;
  public static Keyword eventsForUsersKeyword;
  public static Var getEventsByTypePrefixForUsersVar;
  public static Keyword countUsersKeyword;
  public static Var countDistinctUsersByTypePrefixVar;
  public static Keyword eventsByUserKeyword;
  public static Var getEventsByTypePrefixAndUserVar;
  public static Keyword eventsByProjectKeyword;
  public static Var getEventsByTypePrefixAndProjectVar;
  public static Keyword eventsByAccountKeyword;
  public static Var getEventsByTypePrefixAndAccountVar;
  public static Var runQueryVar;
  public static AFn runQueryMeta;
  public static Var safeguardEventTypesVar;
  public static AFn safeguardEventTypesMeta;
  /**
   * Five-member set of event type strings; the same object becomes the root of
   * safeguard-event-types.
   */
  public static AFn safeguardEventTypes;
  public static Var isSafeguardEventVar;
  public static AFn isSafeguardEventMeta;
  public static Var isReviewEventVar;
  public static AFn isReviewEventMeta;
  public static Var toDoubleVar;
  public static AFn toDoubleMeta;
  public static Var fileUpliftStatVar;
  public static AFn fileUpliftStatMeta;
  public static Var averageVar;
  public static AFn averageMeta;
  public static Var upliftPercentsVar;
  public static AFn upliftPercentsMeta;
  public static Var computeUpliftStatsVar;
  public static AFn computeUpliftStatsMeta;
  public static Var computeUsageStatsVar;
  public static AFn computeUsageStatsMeta;
  public static Var degradationFirstTwoScoresVar;
  public static AFn degradationFirstTwoScoresMeta;
  public static Var verdictDegradationEventTypesVar;
  public static AFn verdictDegradationEventTypesMeta;
  /**
   * Two-member set that becomes the root of verdict-degradation-event-types; both of its strings
   * are also members of safeguardEventTypes.
   */
  public static AFn verdictDegradationEventTypes;
  public static Var toIntVar;
  public static AFn toIntMeta;
  public static Var isPreventedByVerdictVar;
  public static AFn isPreventedByVerdictMeta;
  public static Var computeDegradationStatsVar;
  public static AFn computeDegradationStatsMeta;
  public static Var eventInstanceIdVar;
  public static AFn eventInstanceIdMeta;
  public static Var eventVersionVar;
  public static AFn eventVersionMeta;
  public static Var isActiveInstallationVar;
  public static AFn isActiveInstallationMeta;
  public static Var emptyInstallationStatsAccVar;
  public static AFn emptyInstallationStatsAccMeta;
  public static Var addInstanceIdVar;
  public static AFn addInstanceIdMeta;
  public static Var addActiveInstanceIdVar;
  public static AFn addActiveInstanceIdMeta;
  public static Var addVersionInstallVar;
  public static AFn addVersionInstallMeta;
  public static Var addActiveVersionInstallVar;
  public static AFn addActiveVersionInstallMeta;
  public static Var updateInstallationStatsAccVar;
  public static AFn updateInstallationStatsAccMeta;
  public static Var finalizeInstallationStatsVar;
  public static AFn finalizeInstallationStatsMeta;
  public static Var computeInstallationStatsVar;
  public static AFn computeInstallationStatsMeta;
  public static Var mcpEventsToInsightsVar;
  public static AFn mcpEventsToInsightsMeta;
  public static Var periodDependenciesVar;
  public static AFn periodDependenciesMeta;
  /**
   * Keys of the two-entry period-dependencies map; :safeguard-event? has the same name as a var
   * here, but a keyword and a var are unrelated objects, and the map links them only by value.
   */
  public static Keyword summaryFnKeyword;
  public static Keyword safeguardEventKeyword;
  public static Var addPeriodDashboardVar;
  public static AFn addPeriodDashboardMeta;
  public static Var mcpEventToOutcomeVar;
  public static AFn mcpEventToOutcomeMeta;
  public static Var projectEventToOutcomeVar;
  public static AFn projectEventToOutcomeMeta;
  public static Var thirtyDaysAgoVar;
  public static AFn thirtyDaysAgoMeta;
  public static Var mcpInsightsVar;
  public static AFn mcpInsightsMeta;
  public static Var paginatedResultVar;
  public static AFn paginatedResultMeta;
  public static Var mcpOutcomesVar;
  public static AFn mcpOutcomesMeta;
  public static Var insightsMeVar;
  public static AFn insightsMeMeta;
  public static Var outcomesMeVar;
  public static AFn outcomesMeMeta;
  public static Var userSummaryVar;
  public static AFn userSummaryMeta;
  public static Var insightsOrgVar;
  public static AFn insightsOrgMeta;
  public static Var insightsProjectVar;
  public static AFn insightsProjectMeta;
  public static Var outcomesOrgVar;
  public static AFn outcomesOrgMeta;
  public static Var outcomesProjectVar;
  public static AFn outcomesProjectMeta;
  public static Var scopedUsersVar;
  public static AFn scopedUsersMeta;
  public static Var orgUsersVar;
  public static AFn orgUsersMeta;
  public static Var projectUsersVar;
  public static AFn projectUsersMeta;

  static {
    // All three initConstants methods must finish before load(), because load() reads the fields
    // they assign and each of them is null until then; a var and its metadata map may be built in
    // neighbouring methods, which is harmless as long as all three run first.
    initConstants0();
    initConstants1();
    initConstants2();
    // Looks this class up by its own name only to reach its class loader; the class is already
    // being initialized on this thread, so the JVM returns it without running this block again.
    // pushNSandLoader then pushes thread bindings that include the current namespace and that
    // loader, which gives in-ns inside load() a thread-bound *ns* to set.
    Compiler.pushNSandLoader(RT.classForName("ixravan.features.api_reborn.safeguards.mcp__init").getClassLoader());
    try {
    	// If load() throws, the finally still pops the bindings and the throwable leaves the
    	// static initializer; the JVM wraps anything that is not an Error in
    	// ExceptionInInitializerError, and later use of the class then fails with
    	// NoClassDefFoundError.
    	load();
    } finally {
      // Pops the frame pushed by pushNSandLoader, restoring the thread's previous namespace and
      // loader bindings even when loading fails.
      Var.popThreadBindings();
    }
  }
  /**
   * Public, so it can be called again; a second call reassigns every root and metadata map from
   * the same fields. Called outside the static block, it needs *ns* to be thread-bound first,
   * because in-ns sets that binding and Clojure refuses to set a var that has no thread binding.
   */
  public static void load() {
    try {
      ((IFn) inNsVar.getRawRoot()).invoke(namespaceSymbol);
      ((AReference) Namespace.find((Symbol) namespaceSymbol)).resetMeta((IPersistentMap) namespaceMeta);
      ((IFn) new mcp$loading__6814__auto____128655()).invoke();
      // The comparison uses only the symbol's name, not its metadata.
      if (!((Symbol) namespaceSymbol).equals(clojureCoreSymbol)) {
        // Since the names always differ, this always runs; runInTransaction executes the Callable
        // inside an STM transaction, which may run it more than once if the transaction retries.
        LockingTransaction.runInTransaction((Callable) new mcp$fn__129138());
      }
      // Each var gets setMeta before bindRoot. setMeta replaces the var's metadata with the given
      // map plus the :name and :ns entries that Var adds, so keys such as :private and :arglists
      // in each Meta map make up the var's whole metadata.
      mcpEventPrefixVar.setMeta((IPersistentMap) mcpEventPrefixMeta);
      // A plain string root, with no thread binding, so every thread sees the same value.
      mcpEventPrefixVar.bindRoot("mcp-");
      // Being dynamic, *clock* can be rebound per thread with binding without touching the root.
      // Dynamic is a field of the Var, not metadata. clockMeta repeats :dynamic true only so the
      // metadata agrees, and dropping that key would not make the var static.
      clockVar.setDynamic(true);
      clockVar.setMeta((IPersistentMap) clockMeta);
      // The root clock is the system clock in the UTC zone; a thread that has no binding of
      // *clock* of its own reads this root.
      clockVar.bindRoot(Clock.systemUTC());
      // default-queries is private by its metadata, like most vars here.
      defaultQueriesVar.setMeta((IPersistentMap) defaultQueriesMeta);
      // Each value is read with getRawRoot now, so the map holds the function objects as they are
      // at this moment, not the vars. For example, looking up :count-users yields whatever
      // count-distinct-users-by-type-prefix held when load() ran; a later redefinition of that var
      // is not seen here, and a var with no root yet would leave Clojure's unbound marker as the
      // value. The ten keywords are distinct, which mapUniqueKeys relies on because it does not
      // check for duplicate keys.
      defaultQueriesVar.bindRoot(RT.mapUniqueKeys(new Object[] { safeguardEventsPagedKeyword, getSafeguardEventsPagedVar.getRawRoot(), userRefsPagedKeyword, getUserRefsPagedByTypePrefixVar.getRawRoot(), eventsKeyword, getEventsByTypePrefixVar.getRawRoot(), userPageMetadataKeyword, getUserPageMetadataVar.getRawRoot(), countActiveUsersKeyword, countActiveDistinctUsersByTypePrefixVar.getRawRoot(), eventsForUsersKeyword, getEventsByTypePrefixForUsersVar.getRawRoot(), countUsersKeyword, countDistinctUsersByTypePrefixVar.getRawRoot(), eventsByUserKeyword, getEventsByTypePrefixAndUserVar.getRawRoot(), eventsByProjectKeyword, getEventsByTypePrefixAndProjectVar.getRawRoot(), eventsByAccountKeyword, getEventsByTypePrefixAndAccountVar.getRawRoot() }));
      runQueryVar.setMeta((IPersistentMap) runQueryMeta);
      // Its arglists record a variadic call: system, query-key, then any further args.
      runQueryVar.bindRoot(new mcp$run_query());
      safeguardEventTypesVar.setMeta((IPersistentMap) safeguardEventTypesMeta);
      // Binds the very object held in the field, so the field and the var root are one instance.
      safeguardEventTypesVar.bindRoot(safeguardEventTypes);
      isSafeguardEventVar.setMeta((IPersistentMap) isSafeguardEventMeta);
      // Must be bound before period-dependencies is built further down, because that map captures
      // this var's root with getRawRoot rather than the var itself.
      isSafeguardEventVar.bindRoot(new mcp$safeguard_event_QMARK_());
      isReviewEventVar.setMeta((IPersistentMap) isReviewEventMeta);
      isReviewEventVar.bindRoot(new mcp$review_event_QMARK_());
      toDoubleVar.setMeta((IPersistentMap) toDoubleMeta);
      toDoubleVar.bindRoot(new mcp$__GT_double());
      fileUpliftStatVar.setMeta((IPersistentMap) fileUpliftStatMeta);
      fileUpliftStatVar.bindRoot(new mcp$file_uplift_stat());
      averageVar.setMeta((IPersistentMap) averageMeta);
      averageVar.bindRoot(new mcp$average());
      upliftPercentsVar.setMeta((IPersistentMap) upliftPercentsMeta);
      upliftPercentsVar.bindRoot(new mcp$uplift_percents());
      computeUpliftStatsVar.setMeta((IPersistentMap) computeUpliftStatsMeta);
      computeUpliftStatsVar.bindRoot(new mcp$compute_uplift_stats());
      computeUsageStatsVar.setMeta((IPersistentMap) computeUsageStatsMeta);
      computeUsageStatsVar.bindRoot(new mcp$compute_usage_stats());
      degradationFirstTwoScoresVar.setMeta((IPersistentMap) degradationFirstTwoScoresMeta);
      degradationFirstTwoScoresVar.bindRoot(new mcp$degradation_first_two_scores());
      verdictDegradationEventTypesVar.setMeta((IPersistentMap) verdictDegradationEventTypesMeta);
      // The second constant set; its two members are a subset of safeguard-event-types.
      verdictDegradationEventTypesVar.bindRoot(verdictDegradationEventTypes);
      toIntVar.setMeta((IPersistentMap) toIntMeta);
      toIntVar.bindRoot(new mcp$__GT_int());
      isPreventedByVerdictVar.setMeta((IPersistentMap) isPreventedByVerdictMeta);
      isPreventedByVerdictVar.bindRoot(new mcp$prevented_by_verdict_QMARK_());
      computeDegradationStatsVar.setMeta((IPersistentMap) computeDegradationStatsMeta);
      computeDegradationStatsVar.bindRoot(new mcp$compute_degradation_stats());
      eventInstanceIdVar.setMeta((IPersistentMap) eventInstanceIdMeta);
      eventInstanceIdVar.bindRoot(new mcp$event_instance_id());
      eventVersionVar.setMeta((IPersistentMap) eventVersionMeta);
      eventVersionVar.bindRoot(new mcp$event_version());
      isActiveInstallationVar.setMeta((IPersistentMap) isActiveInstallationMeta);
      isActiveInstallationVar.bindRoot(new mcp$active_installation_QMARK_());
      emptyInstallationStatsAccVar.setMeta((IPersistentMap) emptyInstallationStatsAccMeta);
      emptyInstallationStatsAccVar.bindRoot(new mcp$empty_installation_stats_acc());
      addInstanceIdVar.setMeta((IPersistentMap) addInstanceIdMeta);
      addInstanceIdVar.bindRoot(new mcp$add_instance_id());
      addActiveInstanceIdVar.setMeta((IPersistentMap) addActiveInstanceIdMeta);
      addActiveInstanceIdVar.bindRoot(new mcp$add_active_instance_id());
      addVersionInstallVar.setMeta((IPersistentMap) addVersionInstallMeta);
      addVersionInstallVar.bindRoot(new mcp$add_version_install());
      addActiveVersionInstallVar.setMeta((IPersistentMap) addActiveVersionInstallMeta);
      addActiveVersionInstallVar.bindRoot(new mcp$add_active_version_install());
      updateInstallationStatsAccVar.setMeta((IPersistentMap) updateInstallationStatsAccMeta);
      updateInstallationStatsAccVar.bindRoot(new mcp$update_installation_stats_acc());
      finalizeInstallationStatsVar.setMeta((IPersistentMap) finalizeInstallationStatsMeta);
      finalizeInstallationStatsVar.bindRoot(new mcp$finalize_installation_stats());
      computeInstallationStatsVar.setMeta((IPersistentMap) computeInstallationStatsMeta);
      // Bound after all of the installation accumulator helpers above it, keeping ascending :line
      // order.
      computeInstallationStatsVar.bindRoot(new mcp$compute_installation_stats());
      mcpEventsToInsightsVar.setMeta((IPersistentMap) mcpEventsToInsightsMeta);
      mcpEventsToInsightsVar.bindRoot(new mcp$mcp_events__GT_insights());
      periodDependenciesVar.setMeta((IPersistentMap) periodDependenciesMeta);
      // Two entries: :summary-fn maps to a new function object, and :safeguard-event? maps to the
      // root bound to safeguard-event? above. Because that root is captured now, redefining
      // safeguard-event? later leaves this map holding the old predicate.
      periodDependenciesVar.bindRoot(RT.mapUniqueKeys(new Object[] { summaryFnKeyword, new mcp$fn__129266(), safeguardEventKeyword, isSafeguardEventVar.getRawRoot() }));
      addPeriodDashboardVar.setMeta((IPersistentMap) addPeriodDashboardMeta);
      addPeriodDashboardVar.bindRoot(new mcp$add_period_dashboard());
      mcpEventToOutcomeVar.setMeta((IPersistentMap) mcpEventToOutcomeMeta);
      mcpEventToOutcomeVar.bindRoot(new mcp$mcp_event__GT_outcome());
      projectEventToOutcomeVar.setMeta((IPersistentMap) projectEventToOutcomeMeta);
      projectEventToOutcomeVar.bindRoot(new mcp$project_event__GT_outcome());
      thirtyDaysAgoVar.setMeta((IPersistentMap) thirtyDaysAgoMeta);
      // Its root is a zero-argument function, so whatever it returns is produced on each call, not
      // fixed when the namespace loads as default-queries is.
      thirtyDaysAgoVar.bindRoot(new mcp$thirty_days_ago());
      mcpInsightsVar.setMeta((IPersistentMap) mcpInsightsMeta);
      // First var in bind order with no :private key, so mcp-insights is public.
      mcpInsightsVar.bindRoot(new mcp$mcp_insights());
      paginatedResultVar.setMeta((IPersistentMap) paginatedResultMeta);
      paginatedResultVar.bindRoot(new mcp$paginated_result());
      mcpOutcomesVar.setMeta((IPersistentMap) mcpOutcomesMeta);
      mcpOutcomesVar.bindRoot(new mcp$mcp_outcomes());
      insightsMeVar.setMeta((IPersistentMap) insightsMeMeta);
      insightsMeVar.bindRoot(new mcp$insights_me());
      outcomesMeVar.setMeta((IPersistentMap) outcomesMeMeta);
      outcomesMeVar.bindRoot(new mcp$outcomes_me());
      userSummaryVar.setMeta((IPersistentMap) userSummaryMeta);
      userSummaryVar.bindRoot(new mcp$user_summary());
      insightsOrgVar.setMeta((IPersistentMap) insightsOrgMeta);
      insightsOrgVar.bindRoot(new mcp$insights_org());
      insightsProjectVar.setMeta((IPersistentMap) insightsProjectMeta);
      insightsProjectVar.bindRoot(new mcp$insights_project());
      outcomesOrgVar.setMeta((IPersistentMap) outcomesOrgMeta);
      outcomesOrgVar.bindRoot(new mcp$outcomes_org());
      outcomesProjectVar.setMeta((IPersistentMap) outcomesProjectMeta);
      outcomesProjectVar.bindRoot(new mcp$outcomes_project());
      scopedUsersVar.setMeta((IPersistentMap) scopedUsersMeta);
      scopedUsersVar.bindRoot(new mcp$scoped_users());
      orgUsersVar.setMeta((IPersistentMap) orgUsersMeta);
      orgUsersVar.bindRoot(new mcp$org_users());
      projectUsersVar.setMeta((IPersistentMap) projectUsersMeta);
      // The last binding; once it completes, every var of this namespace held in a field has both
      // its metadata and its root.
      projectUsersVar.bindRoot(new mcp$project_users());
    } catch (Throwable t) {
      // Catches Errors as well as exceptions and rethrows the same object, so callers see the
      // original type and stack trace rather than a wrapper.
      throw rethrow(t);
    }
  }

  public static void initConstants0() {
    // RT.var interns, so this returns clojure.core's existing in-ns var and would create an
    // unbound one only if clojure.core lacked it.
    inNsVar = RT.var("clojure.core", "in-ns");
    // withMeta returns a new symbol carrying the :doc map; it still compares equal to any symbol
    // with the same name.
    namespaceSymbol = (AFn) ((IObj) Symbol.intern(null, "ixravan.features.api-reborn.safeguards.mcp"))
        .withMeta(RT.map(new Object[] { RT.keyword(null, "doc"), "MCP safeguards insights and outcomes." }));
    namespaceMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "doc"), "MCP safeguards insights and outcomes." });
    clojureCoreSymbol = Symbol.intern(null, "clojure.core");
    // RT.var finds or creates the namespace before interning the var, so the namespace exists from
    // this first call onward, before in-ns runs.
    mcpEventPrefixVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "mcp-event-prefix");
    // :line, :column and :file record where the var is defined. :private true stops other
    // namespaces from referring to it by symbol, though the var itself stays reachable as an
    // object.
    mcpEventPrefixMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), 11, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    clockVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "*clock*");
    // Metadata for *clock* holds :dynamic true and no :private key, so unlike its neighbours this
    // var is public.
    clockMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "dynamic"), Boolean.TRUE, RT.keyword(null, "line"), 13, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    defaultQueriesVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "default-queries");
    defaultQueriesMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), 15, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    safeguardEventsPagedKeyword = RT.keyword(null, "safeguard-events-paged");
    // Interned in the events-db namespace, creating that namespace and an unbound var if neither
    // exists yet; load() reads this var's root once, when it builds default-queries.
    getSafeguardEventsPagedVar = RT.var("ixravan.features.event-tracking.events-db", "get-safeguard-events-paged");
    userRefsPagedKeyword = RT.keyword(null, "user-refs-paged");
    getUserRefsPagedByTypePrefixVar = RT.var("ixravan.features.event-tracking.events-db", "get-user-refs-paged-by-type-prefix");
    eventsKeyword = RT.keyword(null, "events");
    getEventsByTypePrefixVar = RT.var("ixravan.features.event-tracking.events-db", "get-events-by-type-prefix");
    userPageMetadataKeyword = RT.keyword(null, "user-page-metadata");
    getUserPageMetadataVar = RT.var("ixravan.features.event-tracking.events-db", "get-user-page-metadata");
    countActiveUsersKeyword = RT.keyword(null, "count-active-users");
    countActiveDistinctUsersByTypePrefixVar = RT.var("ixravan.features.event-tracking.events-db", "count-active-distinct-users-by-type-prefix");
    eventsForUsersKeyword = RT.keyword(null, "events-for-users");
    getEventsByTypePrefixForUsersVar = RT.var("ixravan.features.event-tracking.events-db", "get-events-by-type-prefix-for-users");
    countUsersKeyword = RT.keyword(null, "count-users");
    countDistinctUsersByTypePrefixVar = RT.var("ixravan.features.event-tracking.events-db", "count-distinct-users-by-type-prefix");
    eventsByUserKeyword = RT.keyword(null, "events-by-user");
    getEventsByTypePrefixAndUserVar = RT.var("ixravan.features.event-tracking.events-db", "get-events-by-type-prefix-and-user");
    eventsByProjectKeyword = RT.keyword(null, "events-by-project");
    getEventsByTypePrefixAndProjectVar = RT.var("ixravan.features.event-tracking.events-db", "get-events-by-type-prefix-and-project");
    eventsByAccountKeyword = RT.keyword(null, "events-by-account");
    getEventsByTypePrefixAndAccountVar = RT.var("ixravan.features.event-tracking.events-db", "get-events-by-type-prefix-and-account");
    runQueryVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "run-query");
    // :arglists is a list of one vector; Tuple.create builds that vector from the symbols.
    // Arglists metadata documents the call shape for tools and docs, while the function object
    // itself decides how calls are dispatched.
    runQueryMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "system"), Symbol.intern(null, "query-key"), Symbol.intern(null, "&"), Symbol.intern(null, "args")))), RT.keyword(null, "line"), 27, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    safeguardEventTypesVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "safeguard-event-types");
    safeguardEventTypesMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), 30, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    // Membership in this set is by string equality, so an event type that differs in case or
    // spacing from these five is not a member.
    safeguardEventTypes = PersistentHashSet.create(new Object[] { "mcp-pre-commit-code-health-safeguard", "mcp-code-health-score", "mcp-code-health-review", "mcp-code-health-auto-refactor", "mcp-analyze-change-set" });
    isSafeguardEventVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "safeguard-event?");
    // The single parameter is a destructuring map {:keys [event_type]}, recording that the
    // argument is a map read for its event_type key.
    isSafeguardEventMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(RT.map(new Object[] { RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "event_type")) })))), RT.keyword(null, "line"), 37, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    isReviewEventVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "review-event?");
    // Same shape as above, but destructuring both event_type and event_data from the argument map.
    isReviewEventMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(
          RT.map(new Object[] { RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "event_type"), Symbol.intern(null, "event_data")) })))),
      RT.keyword(null, "line"), 41, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    toDoubleVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "->double");
    toDoubleMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "x")))), RT.keyword(null, "line"),
      47, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    fileUpliftStatVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "file-uplift-stat");
    fileUpliftStatMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "events")))), RT.keyword(null, "line"),
      53, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    averageVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "average");
    averageMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "xs")))), RT.keyword(null, "line"),
      65, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    upliftPercentsVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "uplift-percents");
    upliftPercentsMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "uplifted-stats")))), RT.keyword(null, "line"),
      69, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    computeUpliftStatsVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "compute-uplift-stats");
    computeUpliftStatsMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "review-events")))), RT.keyword(null, "line"),
      74, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    computeUsageStatsVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "compute-usage-stats");
    computeUsageStatsMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "events")))), RT.keyword(null, "line"),
      86, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    degradationFirstTwoScoresVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "degradation-first-two-scores");
    degradationFirstTwoScoresMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "events")))), RT.keyword(null, "line"),
      97, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    verdictDegradationEventTypesVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "verdict-degradation-event-types");
    verdictDegradationEventTypesMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), 103, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    // Both strings also appear in the five-member set assigned above.
    verdictDegradationEventTypes = PersistentHashSet.create(new Object[] { "mcp-pre-commit-code-health-safeguard", "mcp-analyze-change-set" });
    toIntVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "->int");
    toIntMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(Symbol.intern(null, "x")))), RT.keyword(null, "line"),
      107, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    isPreventedByVerdictVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "prevented-by-verdict?");
    isPreventedByVerdictMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(
          RT.map(new Object[] { RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "event_type"), Symbol.intern(null, "event_data")) })))), RT.keyword(null, "line"), 113,
      RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    // The var for compute-degradation-stats is interned here and its metadata is built at the
    // start of initConstants1; both exist before load() uses them.
    computeDegradationStatsVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "compute-degradation-stats");
  }

  public static void initConstants1() {
    // Recorded with two positional parameters, review-events and then safeguard-events.
    computeDegradationStatsMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple
        .create(Symbol.intern(null, "review-events"), Symbol.intern(null, "safeguard-events")))), RT.keyword(null, "line"), 118, RT.keyword(null, "column"), 1,
      RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    eventInstanceIdVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "event-instance-id");
    eventInstanceIdMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple
        .create(RT.map(new Object[] { RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "event_data")) })))), RT.keyword(null, "line"), 128,
      RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    eventVersionVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "event-version");
    // Same arglists shape as event-instance-id: one map argument destructured for event_data.
    eventVersionMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple
        .create(RT.map(new Object[] { RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "event_data")) })))), RT.keyword(null, "line"), 132,
      RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    isActiveInstallationVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "active-installation?");
    isActiveInstallationMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create(Symbol.intern(null, "event"), Symbol.intern(null, "cutoff-date")))), RT.keyword(null, "line"), 136, RT.keyword(null, "column"), 1,
      RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    emptyInstallationStatsAccVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "empty-installation-stats-acc");
    // Tuple.create() with no arguments is the empty vector, so the arglists read ([]), which
    // records a function of no arguments.
    emptyInstallationStatsAccMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList
        .create(Arrays.asList(Tuple.create())), RT.keyword(null, "line"), 140, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
      "ixravan/features/api_reborn/safeguards/mcp.clj" });
    addInstanceIdVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "add-instance-id");
    addInstanceIdMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create(Symbol.intern(null, "acc"), Symbol.intern(null, "instance-id")))), RT.keyword(null, "line"), 146, RT.keyword(null, "column"), 1,
      RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    addActiveInstanceIdVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "add-active-instance-id");
    // Four positional parameters; add-active-version-install below records the same four, in the
    // same order.
    addActiveInstanceIdMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList
        .create(Arrays.asList(Tuple.create(Symbol.intern(null, "acc"), Symbol.intern(null, "event"), Symbol.intern(null, "cutoff-date"),
          Symbol.intern(null, "instance-id")))), RT.keyword(null, "line"), 149, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
      "ixravan/features/api_reborn/safeguards/mcp.clj" });
    addVersionInstallVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "add-version-install");
    addVersionInstallMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create(Symbol.intern(null, "acc"), Symbol.intern(null, "event"), Symbol.intern(null, "instance-id")))), RT.keyword(null, "line"), 154,
      RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    addActiveVersionInstallVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "add-active-version-install");
    addActiveVersionInstallMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList
        .create(Arrays.asList(Tuple.create(Symbol.intern(null, "acc"), Symbol.intern(null, "event"), Symbol.intern(null, "cutoff-date"),
          Symbol.intern(null, "instance-id")))), RT.keyword(null, "line"), 164, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
      "ixravan/features/api_reborn/safeguards/mcp.clj" });
    updateInstallationStatsAccVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "update-installation-stats-acc");
    updateInstallationStatsAccMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList
        .create(Arrays.asList(Tuple.create(Symbol.intern(null, "acc"), Symbol.intern(null, "event"), Symbol.intern(null, "cutoff-date")))),
      RT.keyword(null, "line"), 173, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    finalizeInstallationStatsVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "finalize-installation-stats");
    // The single argument is a map destructured for four keys: instance-ids, active-instance-ids,
    // version->instance-ids and version->active-instance-ids.
    finalizeInstallationStatsMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays
        .asList(Tuple.create(
          RT.map(new Object[] { RT.keyword(null, "keys"),
            Tuple.create(Symbol.intern(null, "instance-ids"), Symbol.intern(null, "active-instance-ids"), Symbol.intern(null, "version->instance-ids"),
              Symbol.intern(null, "version->active-instance-ids")) })))),
      RT.keyword(null, "line"), 182, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    computeInstallationStatsVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "compute-installation-stats");
    computeInstallationStatsMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create(Symbol.intern(null, "events")))), RT.keyword(null, "line"), 196, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
      "ixravan/features/api_reborn/safeguards/mcp.clj" });
    mcpEventsToInsightsVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "mcp-events->insights");
    // Two arities: [events meta-info], and a three-argument form whose options map defaults
    // include-installation-stats? to false with :or. By destructuring rules, that default applies
    // only when a third map is passed without the key.
    mcpEventsToInsightsMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays
        .asList(Tuple.create(Symbol.intern(null, "events"), Symbol.intern(null, "meta-info")), Tuple.create(Symbol.intern(null, "events"),
          Symbol.intern(null, "meta-info"),
          RT.map(new Object[] { RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "include-installation-stats?")), RT.keyword(null, "or"),
            RT.map(new Object[] { Symbol.intern(null, "include-installation-stats?"), Boolean.FALSE }) })))),
      RT.keyword(null, "line"), 203, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    // period-dependencies has only :private and location keys, no arglists, because its root is a
    // map rather than a function.
    periodDependenciesVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "period-dependencies");
    periodDependenciesMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), 220, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
      "ixravan/features/api_reborn/safeguards/mcp.clj" });
    // Keys of the two-entry period-dependencies map built in load().
    summaryFnKeyword = RT.keyword(null, "summary-fn");
    safeguardEventKeyword = RT.keyword(null, "safeguard-event?");
    addPeriodDashboardVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "add-period-dashboard");
    addPeriodDashboardMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create(Symbol.intern(null, "insights"), Symbol.intern(null, "events"), Symbol.intern(null, "period-options")))),
      RT.keyword(null, "line"), 224, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    mcpEventToOutcomeVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "mcp-event->outcome");
    mcpEventToOutcomeMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays
        .asList(Tuple.create(
          RT.map(new Object[] { RT.keyword(null, "keys"),
            Tuple.create(Symbol.intern(null, "event_type"), Symbol.intern(null, "event_data"), Symbol.intern(null, "created_at"),
              Symbol.intern(null, "user_identity")) })))),
      RT.keyword(null, "line"), 227, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    projectEventToOutcomeVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "project-event->outcome");
    projectEventToOutcomeMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create(Symbol.intern(null, "project-id"), Symbol.intern(null, "event")))), RT.keyword(null, "line"), 242, RT.keyword(null, "column"), 1,
      RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    thirtyDaysAgoVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "thirty-days-ago");
    thirtyDaysAgoMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create())), RT.keyword(null, "line"), 247, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
      "ixravan/features/api_reborn/safeguards/mcp.clj" });
    mcpInsightsVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "mcp-insights");
    // No :private key, so mcp-insights is public; its first parameter is destructured for :ok,
    // followed by system and request.
    mcpInsightsMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple
        .create(RT.map(new Object[] { RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "ok")) }), Symbol.intern(null, "system"),
          Symbol.intern(null, "request")))), RT.keyword(null, "line"), 252, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
      "ixravan/features/api_reborn/safeguards/mcp.clj" });
    paginatedResultVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "paginated-result");
    // :or gives extra-map an empty map when the options map lacks that key; RT.map() with no
    // arguments is that empty map.
    paginatedResultMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays
        .asList(Tuple.create(
          RT.map(new Object[] { RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "ok"), Symbol.intern(null, "not-found")) }),
          Symbol.intern(null, "items"), Symbol.intern(null, "total-count"),
          RT.map(new Object[] { RT.keyword(null, "keys"),
            Tuple.create(Symbol.intern(null, "page"), Symbol.intern(null, "page-size"), Symbol.intern(null, "list-kw"),
              Symbol.intern(null, "processing-fn"), Symbol.intern(null, "extra-map")),
            RT.keyword(null, "or"), RT.map(new Object[] { Symbol.intern(null, "extra-map"), RT.map() }) })))),
      RT.keyword(null, "line"), 261, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    mcpOutcomesVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "mcp-outcomes");
    // mcp-outcomes is public; its fourth parameter is destructured for page, page-size and
    // require-identity.
    mcpOutcomesMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple
        .create(Symbol.intern(null, "response-config"), Symbol.intern(null, "system"), Symbol.intern(null, "request"),
          RT.map(new Object[] { RT.keyword(null, "keys"),
            Tuple.create(Symbol.intern(null, "page"), Symbol.intern(null, "page-size"), Symbol.intern(null, "require-identity")) })))),
      RT.keyword(null, "line"), 274, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    insightsMeVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "insights-me");
    // Because the string sits under :doc in the var's metadata, REPL doc lookups show it.
    insightsMeMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(
        Symbol.intern(null, "response-config"), Symbol.intern(null, "system"), Symbol.intern(null, "request")))), RT.keyword(null, "doc"),
      "User-scoped MCP insights for the authenticated principal.",
      RT.keyword(null, "line"), 291, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    outcomesMeVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "outcomes-me");
    // The doc string keeps its embedded newlines and three-space indents exactly as written.
    outcomesMeMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple
        .create(Symbol.intern(null, "response-config"), Symbol.intern(null, "system"), Symbol.intern(null, "request"),
          Symbol.intern(null, "opts")))),
      RT.keyword(null, "doc"),
      "User-scoped MCP outcomes for the authenticated principal.\n   Excludes events with nil user_identity since they cannot be\n   reliably attributed to the current user.",
      RT.keyword(null, "line"), 296, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    userSummaryVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "user-summary");
    // user-summary is private and takes four positional parameters: events, generated-at, identity
    // and user-id.
    userSummaryMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create(Symbol.intern(null, "events"), Symbol.intern(null, "generated-at"), Symbol.intern(null, "identity"), Symbol.intern(null, "user-id")))),
      RT.keyword(null, "line"), 303, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    insightsOrgVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "insights-org");
    // Two arities: three parameters, or four, with period-options last and the first parameter
    // destructured for :ok.
    insightsOrgMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create(Symbol.intern(null, "response-config"), Symbol.intern(null, "system"), Symbol.intern(null, "request")),
        Tuple.create(RT.map(new Object[] { RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "ok")) }), Symbol.intern(null, "system"), Symbol
          .intern(null, "request"), Symbol.intern(null, "period-options")))), RT.keyword(null, "doc"),
      "Organization-scoped MCP insights.\n   In cloud, scope by account-id.\n   In single-tenant/on-prem (no account-id on token), scope to all MCP events.\n   Includes adoption metrics when seat/user info is available.",
      RT.keyword(null, "line"), 308, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    // The var is interned here, and its metadata map is built first thing in initConstants2.
    insightsProjectVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "insights-project");
  }

  public static void initConstants2() {
    // Mirrors insights-org, with project-id added before period-options in both arities.
    insightsProjectMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create(Symbol.intern(null, "response-config"), Symbol.intern(null, "system"), Symbol.intern(null, "request"),
          Symbol.intern(null, "project-id")),
        Tuple.create(RT.map(new Object[] { RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "ok")) }), Symbol.intern(null, "system"), Symbol
          .intern(null, "request"), Symbol.intern(null, "project-id"), Symbol.intern(null, "period-options")))), RT.keyword(null, "doc"),
      "Project-scoped MCP insights independent of the sender's account.", RT.keyword(null, "line"), 347, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
      "ixravan/features/api_reborn/safeguards/mcp.clj" });
    outcomesOrgVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "outcomes-org");
    // The fourth parameter is an options map destructured for page and page-size; the doc string
    // keeps its embedded line breaks.
    outcomesOrgMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple
        .create(Symbol.intern(null, "response-config"), Symbol.intern(null, "system"), Symbol.intern(null, "request"),
          RT.map(new Object[] { RT.keyword(null, "keys"),
            Tuple.create(Symbol.intern(null, "page"), Symbol.intern(null, "page-size")) })))),
      RT.keyword(null, "doc"),
      "Organization-scoped MCP outcomes.\n   In cloud, scope by account-id.\n   In single-tenant/on-prem (no account-id on token), scope to all MCP events.",
      RT.keyword(null, "line"), 379, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    outcomesProjectVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "outcomes-project");
    // Unlike outcomes-org, project-id is read from the options map rather than passed as its own
    // parameter.
    outcomesProjectMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple
        .create(Symbol.intern(null, "response-config"), Symbol.intern(null, "system"), Symbol.intern(null, "request"),
          RT.map(new Object[] { RT.keyword(null, "keys"),
            Tuple.create(Symbol.intern(null, "project-id"), Symbol.intern(null, "page"), Symbol.intern(null, "page-size")) })))),
      RT.keyword(null, "doc"), "Paginated project-scoped MCP outcomes independent of the sender's account.", RT.keyword(null, "line"), 401,
      RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    scopedUsersVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "scoped-users");
    // The options map is destructured for project-id, page, page-size and sort-by and also bound
    // whole as options through :as. This var is private, while org-users and project-users after
    // it are public.
    scopedUsersMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple
        .create(Symbol.intern(null, "response-config"), Symbol.intern(null, "system"), Symbol.intern(null, "request"),
          RT.map(new Object[] { RT.keyword(null, "keys"),
            Tuple.create(Symbol.intern(null, "project-id"), Symbol.intern(null, "page"), Symbol.intern(null, "page-size"),
              Symbol.intern(null, "sort-by")),
            RT.keyword(null, "as"), Symbol.intern(null, "options") })))),
      RT.keyword(null, "line"), 422, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    orgUsersVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "org-users");
    // page-options is recorded as a plain positional parameter, not destructured.
    orgUsersMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(
        Tuple.create(Symbol.intern(null, "response-config"), Symbol.intern(null, "system"), Symbol.intern(null, "request"),
          Symbol.intern(null, "page-options")))),
      RT.keyword(null, "doc"), "Organization-scoped MCP user insights.", RT.keyword(null, "line"), 463, RT.keyword(null, "column"), 1,
      RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
    projectUsersVar = RT.var("ixravan.features.api-reborn.safeguards.mcp", "project-users");
    // The last var built here; with this assignment every field that load() reads has a value.
    projectUsersMeta = (AFn) RT.map(new Object[] { RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple
        .create(Symbol.intern(null, "response-config"), Symbol.intern(null, "system"), Symbol.intern(null, "request"),
          Symbol.intern(null, "options")))),
      RT.keyword(null, "doc"), "Project-scoped MCP user insights independent of the sender's account.", RT.keyword(null, "line"), 468,
      RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "ixravan/features/api_reborn/safeguards/mcp.clj" });
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so this compiles without declaring a checked
    // exception and throws the original object. The RuntimeException return type exists only so
    // callers can write throw rethrow(t); the method never returns normally.
    throw (T) thrown;
  }
}
