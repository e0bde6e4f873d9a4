;; Reads the CSV artifacts of an analysis into lookup maps keyed by entity path or component name,
;; then answers per-path queries as camelCase maps for public output. read-social-data or
;; read-component-social-data must run first. Their returned map is the social-data argument that
;; knowledge-for, team-for, last-modified-for, contributors and former-contributor-share
;; destructure. Both levels share the same readers and differ only in the artifact-name map passed
;; to them. A missing artifact yields an empty lookup, so queries against it return nil rather than
;; failing.
(ns ^{:doc "Knowledge, team and last modification of a single file in the public file
   inventory, read from the social analysis artifacts. The knowledge and team
   lookups also serve architectural components, read from the
   architectural-level artifacts."}
  ixravan.public-results.file-knowledge
  (:require [clojure.java.io :as io]
            [ixravan.analysis.paths :as paths]
            [ixravan.analysis.visualization.parse-analysis-results :as parse]
            [ixravan.util.csv :as csv]))

;; Contributors must own strictly more than this share to appear in public lists: one at exactly
;; 0.1 is dropped, one at 0.11 is kept.
(def ^:private contributor-ownership-threshold 0.1)
;; Owner values that stand for no real team; public-main-team reports no team for them.
(def ^:private teamless-owners #{"_unassigned_" "_unmodified_"})

;; Returns an empty vector instead of reading, so every lookup built from it becomes an empty map
;; when the artifact is absent.
(defn- slurp-csv-when-exists [file-name]
  (if (.exists (io/file file-name))
    (csv/slurp-csv file-name)
    []))

;;; Knowledge lookups

(defn- lookup-by-entity [row->value rows]
  ;; Maps each row's :entity to row->value of that row; when an entity repeats, the later row wins.
  (into {} (map (juxt :entity row->value) rows)))

(defn- main-dev-by-path
  [file-name]
  ;; Each entity maps to its main developer, with ownership cast to double and lines added to int.
  (lookup-by-entity
   (fn [{:keys [main-dev ownership added]}]
     {:owner main-dev :ownership ownership :added added})
   (csv/cast-with {:added csv/->int
                   :ownership csv/->double}
                  (slurp-csv-when-exists file-name))))

(defn- former-contributor-share-by-path
  [file-name]
  ;; Checks existence here because parse/knowledge-loss reads the file directly rather than through
  ;; slurp-csv-when-exists.
  (if (.exists (io/file file-name))
    (parse/knowledge-loss file-name)
    {}))

(defn- ownership-by-path
  [file-name]
  (into {}
        ;; Groups rows per entity, keeping every author with their added-ownership renamed to
        ;; :ownership, in file row order.
        (map (fn [[entity rows]]
               [entity (mapv (fn [{:keys [author added-ownership]}]
                               {:author author :ownership added-ownership})
                             rows)]))
        (group-by :entity
                  (csv/cast-with {:added-ownership csv/->double}
                                 (slurp-csv-when-exists file-name)))))

(defn- former-contributors
  [file-name]
  ;; A set, so active? is a membership test and duplicate author rows collapse.
  (into #{} (map :author) (slurp-csv-when-exists file-name)))

;;; Teams

(defn- main-team-by-path
  [file-name]
  (if (.exists (io/file file-name))
    (parse/knowledge file-name)
    {}))

(defn- team-count-by-path
  [file-name]
  (lookup-by-entity :n-authors
                    (csv/cast-with {:n-authors csv/->int}
                                   (slurp-csv-when-exists file-name))))

;;; Last modification

(defn- last-modified-by-path
  [last-modification-date-file-name age-file-name]
  ;; Ages are read into their own lookup first and joined by entity; a path missing from the age
  ;; file gets :age-months nil.
  (let [age-months-by-path (lookup-by-entity :age-months
                                             (csv/cast-with {:age-months csv/->int}
                                                            (slurp-csv-when-exists age-file-name)))]
    (lookup-by-entity (fn [{:keys [entity last-modified]}]
                        {:date last-modified
                         :age-months (get age-months-by-path entity)})
                      (slurp-csv-when-exists last-modification-date-file-name))))

(def ^:private file-level-artifacts
  {:main-dev paths/social-main-dev
   :knowledge-loss paths/knowledge-loss-csv
   :ownership paths/entity-ownership-csv-file-name
   :main-team paths/team-knowledge-csv
   :team-count paths/fragmentation-team-csv-file-name})

(def ^:private component-level-artifacts
  {:main-dev paths/architectural-level-main-dev-csv
   :knowledge-loss paths/arch-knowledge-loss-csv
   :ownership paths/architectural-level-ownership-csv
   :main-team paths/architectural-level-team-ownership-csv
   :team-count paths/architectural-fragmentation-csv-file-name})

;; analysis-path-fn turns an artifact name into a full path. Former contributors come from the same
;; lost-authors file at both levels.
(defn- read-knowledge-data [analysis-path-fn
                            {:keys [main-dev knowledge-loss ownership main-team team-count]}]
  {:main-dev-by-path (main-dev-by-path (analysis-path-fn main-dev))
   :former-contributor-share-by-path (former-contributor-share-by-path (analysis-path-fn knowledge-loss))
   :ownership-by-path (ownership-by-path (analysis-path-fn ownership))
   :former-contributors (former-contributors (analysis-path-fn paths/lost-authors-csv))
   :main-team-by-path (main-team-by-path (analysis-path-fn main-team))
   :team-count-by-path (team-count-by-path (analysis-path-fn team-count))})

(defn read-social-data
  "Per-file social lookups from the analysis artifacts. Missing artifacts give
   empty lookups."
  [analysis-path-fn]
  ;; Only the file level adds last modification, so component data has no :last-modified-by-path
  ;; and last-modified-for returns nil for it.
  (assoc (read-knowledge-data analysis-path-fn file-level-artifacts)
         :last-modified-by-path
         (last-modified-by-path (analysis-path-fn paths/last-modification-date-csv)
                                (analysis-path-fn paths/age-csv-file-name))))

(defn read-component-social-data
  "Per-component knowledge and team lookups from the architectural-level
   analysis artifacts, keyed by component name. Missing artifacts give empty
   lookups."
  [analysis-path-fn]
  (read-knowledge-data analysis-path-fn component-level-artifacts))

;; An author is active unless listed as former; with no lost-authors file every author counts as
;; active.
(defn- active? [{:keys [former-contributors]} author]
  (not (contains? former-contributors author)))

(defn former-contributor-share
  "Share of the file's code written by former contributors, or nil when inconclusive."
  [{:keys [former-contributor-share-by-path]} path]
  (let [{:keys [loss inconclusive] :as share} (get former-contributor-share-by-path path)]
    ;; Gives nil both for a path without data and for one flagged inconclusive; loss goes through
    ;; str so numbers and strings both parse to a double.
    (when (and share (not inconclusive))
      (parse-double (str loss)))))

(defn contributors
  "All authors of the file as `{:name :ownership :active?}`."
  [{:keys [ownership-by-path] :as social-data} path]
  (mapv (fn [{:keys [author ownership]}]
          {:name author :ownership ownership :active? (active? social-data author)})
        (get ownership-by-path path)))

(defn- public-contributors [all-contributors]
  (mapv (fn [{:keys [name ownership active?]}]
          {:name name :ownership ownership :isActive active?})
        ;; Sorts by descending ownership, ties by name: ownerships b 0.3, a 0.3 and c 0.05 give a
        ;; then b, and c is filtered out.
        (sort-by (juxt (comp - :ownership) :name)
                 (filter #(< contributor-ownership-threshold (:ownership %))
                         all-contributors))))

(defn knowledge-for [{:keys [main-dev-by-path] :as social-data} path]
  ;; Returns nil when the path has no main developer, even if ownership rows exist; authorCount
  ;; counts all contributors before the threshold filter.
  (when-let [{:keys [owner ownership added]} (get main-dev-by-path path)]
    (let [all-contributors (contributors social-data path)]
      {:mainAuthor {:name owner
                    :ownership ownership
                    :linesAdded added
                    :isActive (active? social-data owner)}
       :formerContributorShare (former-contributor-share social-data path)
       :authorCount (count all-contributors)
       :contributors (public-contributors all-contributors)})))

(defn- public-main-team [{:keys [owner ownership] :as main-team}]
  ;; A missing or teamless owner gives nil here, while team-for may still report an author count.
  (when (and main-team (not (teamless-owners owner)))
    {:name owner :ownership ownership}))

(defn team-for [{:keys [main-team-by-path team-count-by-path]} path]
  (let [main-team (get main-team-by-path path)
        team-count (get team-count-by-path path)]
    ;; Returns a map when either lookup has the path, so :mainTeam or :authorCount may be nil
    ;; inside it.
    (when (or main-team team-count)
      {:mainTeam (public-main-team main-team)
       :authorCount team-count})))

(defn last-modified-for [{:keys [last-modified-by-path]} path]
  (when-let [{:keys [date age-months]} (get last-modified-by-path path)]
    {:date date :ageMonths age-months}))
