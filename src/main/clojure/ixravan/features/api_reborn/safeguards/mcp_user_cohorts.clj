;; Resolves the names, teams and versions of users seen in MCP events and, for a project, sorts
;; them into "adopted" and "not-adopted" cohorts. Developers are matched by lowercased identity, so
;; an event identity finds its developer whatever its case. user-name-context supplies the
;; candidates that scoped-page receives: nil means an organization and a vector means a project.
;; scoped-page tags the cohorts, loads events and metadata through the context's fns, attaches
;; insights in with-insights, and then orders or slices the page.
(ns ixravan.features.api-reborn.safeguards.mcp-user-cohorts
  "The users of the MCP users lists: the users seen in MCP events and, for a project, its developers
  (the active authors source, a map from project id to developers with :identity :name :team
  :commits). A project's users fall in two cohorts, \"adopted\" (seen in events) and
  \"not-adopted\" (developers without events)."
  (:require [clojure.string :as str]
            [ixravan.features.api-reborn.safeguards.mcp-user-ordering :as ordering]
            [ixravan.features.api-reborn.safeguards.mcp-period :as mcp-period]))

;; The user id, as a string, wins over the identity. The key therefore equals the
;; COALESCE(user_id::text, user_identity) key that events-db groups and reports metadata by.
(defn- user-key [{:keys [user-id identity]}]
  (str (or user-id identity)))

;; Nil-safe: a missing identity gives a nil key rather than throwing, so developers without an
;; identity all share the nil key.
(defn- identity-key [identity] (some-> identity str/lower-case))

;; An unknown project gives an empty vector, not nil. Callers therefore still treat it as a project
;; with no developers.
(defn- project-developers [active-authors project-id]
  (get active-authors project-id []))

(defn project-candidate-index
  "The project's developers by their lowercased identity."
  [active-authors _request project-id]
  ;; Here `identity` is clojure.core's, so each value is the developer map itself. into {}
  ;; overwrites, so of two developers whose identities differ only in case, the later one wins.
  (into {} (map (juxt (comp identity-key :identity) identity)) (project-developers active-authors project-id)))

(defn event-author-details
  "The name and team of the developer who sent the event, when they are a project developer."
  [candidates-by-key {:keys [user_identity]}]
  ;; Looks up user_identity case-insensitively. Gives nil when the sender is no developer, and
  ;; otherwise only :name and :team.
  (some-> (get candidates-by-key (identity-key user_identity)) (select-keys [:name :team])))

(defn project-developer-details-fn
  "A fn from a developer reference ({:identity :user-id}) to the name and team of that project
  developer, else the name the user info holds."
  [active-authors user-info _request project-id]
  ;; The index is built once, when the fn is made, and every call of the returned fn shares it.
  (let [candidates (project-candidate-index active-authors nil project-id)]
    (fn [{:keys [identity user-id]}]
      ;; The user info's name is used only when no developer matches the identity. That result
      ;; holds just :name, and it is nil when user info has no name either.
      (or (some-> (get candidates (identity-key identity)) (select-keys [:name :team]))
          (some->> (get-in user-info [:users user-id :name]) (hash-map :name))))))

(defn resolve-identity
  "The user with the identity and name that the user info holds for its user id, where missing."
  [user-info {:keys [user-id] :as user}]
  ;; Only a nil :identity or :name is filled, and only from a non-nil known value. A user id that
  ;; user info lacks leaves the user unchanged.
  (let [known (get-in user-info [:users user-id])]
    (cond-> user
      (and (nil? (:identity user)) (:identity known)) (assoc :identity (:identity known))
      (and (nil? (:name user)) (:name known)) (assoc :name (:name known)))))

(defn user-version
  "The MCP version of the user's latest event."
  [event-version user]
  ;; A version already attached, as with-insights sets it, wins. Otherwise event-version is applied
  ;; to :latest-event, and nil results when both are missing.
  (or (:latest-mcp-version user) (some-> (:latest-event user) event-version)))

(defn user-name-context
  "The project's developers as candidates (none for an organization), a fn preparing the event
  users' refs and the fn adding each listed user's name."
  [active-authors user-info _request {:keys [project-id]}]
  ;; candidates is nil without a project id but a vector, possibly empty, with one; scoped-page
  ;; tells organization from project by that nil. prepare-users merges the developer's :team and
  ;; :commits under the user's own keys, so the user's values win.
  (let [candidates (when project-id (project-developers active-authors project-id))
        by-identity (project-candidate-index active-authors nil project-id)]
    {:candidates candidates
     :prepare-users (fn [users] (mapv #(merge (select-keys (get by-identity (identity-key (:identity %))) [:team :commits]) %) users))
     :add-name (fn [user]
                 ;; An existing :name is kept. A missing one falls back to the developer's name,
                 ;; then the user info's name, then the identity itself.
                 (cond-> user
                   (nil? (:name user))
                   (assoc :name (or (:name (get by-identity (identity-key (:identity user))))
                                    (get-in user-info [:users (:user-id user) :name])
                                    (:identity user)))))}))

(defn order-event-users
  "The event users as they are: every sort field but the user's own is known only once the insights
  are loaded, so sorted and project lists are ordered and paged by scoped-page."
  [users _project-scope? _options _version-fn]
  users)

;; Each user gets its metadata, a summary over all its events, and the version of its newest event
;; by :created_at. With a :period, a second summary covers only the events in the window that ends
;; at :through. Users without events, such as not-adopted developers, get summaries over an empty
;; list and a nil version.
(defn- with-insights
  [users events-by-key metadata {:keys [generated-at user-summary event-version]} {:keys [period through]}]
  ;; No period means no window, so the :selected-period key is left off entirely.
  (let [window (when period (mcp-period/selected-period-window period through))]
    (mapv (fn [user]
            (let [k (user-key user)
                  events (get events-by-key k [])]
              (cond-> (merge user (get metadata k)
                             {:summary (user-summary events generated-at (:identity user) (:user-id user))
                              :latest-mcp-version (some-> (last (sort-by :created_at events)) event-version)})
                window (assoc :selected-period
                              {:summary (user-summary (apply mcp-period/events-in-window events window)
                                                      generated-at (:identity user) (:user-id user))}))))
          users)))

;; Builds the same key from an event row's snake_case columns, so that events group under the key
;; user-key gives the listed users.
(defn- event-user-key [{:keys [user_id user_identity]}]
  (user-key {:user-id user_id :identity user_identity}))

(defn scoped-page
  "The page of users with their insights and its total; for a project also the cohort sizes, the
  developers without events joined as \"not-adopted\", narrowed to the :cohort option."
  [users candidates {:keys [page page-size sort-by cohort] :as options}
   {:keys [event-user-count load-metadata load-events] :as context}]
  ;; Events and metadata are loaded only for users, so not-adopted developers never get events.
  ;; With sort-by, every listed user is ordered and paged by ordering. For a project without
  ;; sort-by, the list is sliced here: page 2 with page-size 50 drops 50 and takes 50. Otherwise
  ;; users is taken as already one page.
  (let [project? (some? candidates)
        seen (set (keep (comp identity-key :identity) users))
        adopted (mapv #(assoc % :adoption-status "adopted") users)
        not-adopted (when project?
                      ;; A developer is adopted when any event user shares its lowercased identity.
                      ;; keep drops nil keys, so developers without an identity are never in seen
                      ;; and always end up here.
                      (vec (for [c candidates :when (not (seen (identity-key (:identity c))))]
                             ;; Only the identity, name, team and commits are kept, so nothing else
                             ;; from the developer map leaks into the list.
                             (assoc (select-keys c [:identity :name :team :commits]) :adoption-status "not-adopted"))))
        listed (case cohort "adopted" adopted "not-adopted" not-adopted (into adopted not-adopted))
        events-by-key (group-by event-user-key (load-events users))
        metadata (load-metadata users {})
        with-data (with-insights listed events-by-key metadata context options)
        load-all? (or sort-by project?)
        version-fn #(:latest-mcp-version %)
        page-users (cond
                     sort-by (ordering/order-and-page with-data options version-fn)
                     load-all? (vec (take page-size (drop (* (dec page) page-size) with-data)))
                     :else with-data)]
    ;; When everything was loaded, the total is the listed count. Otherwise users was already a
    ;; page and the context's event-user-count is the total. The cohort counts ignore the :cohort
    ;; filter.
    (cond-> {:users page-users
             :total-count (if load-all? (count listed) event-user-count)}
      project? (assoc :cohorts {:adopted (count adopted) :not-adopted (count not-adopted)}))))
