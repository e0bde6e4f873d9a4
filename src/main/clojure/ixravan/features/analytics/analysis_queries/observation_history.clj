;; Builds a per-day history of observations for one project from the observations database, split
;; into the project itself, its teams and its components. Each observation's creation timestamp is
;; turned into a UTC calendar date, and observations are grouped first by analytical unit and then
;; by that date. Within each unit and day only the highest-id observation per metric is kept,
;; reduced to metric and value. The public function joins these groups into one entry per date, in
;; ascending date order.
(ns ixravan.features.analytics.analysis-queries.observation-history
  (:require [ixravan.features.analytics.analysis-queries.read :as read])
  (:import (java.time ZoneOffset)
           (java.time.format DateTimeFormatter)))

(def ^:private date-formatter DateTimeFormatter/ISO_LOCAL_DATE)

(defn- timestamp->date-string [^java.sql.Timestamp ts]
  ;; Converting to a UTC offset makes the date the UTC day, so a row created late in a local
  ;; evening east of UTC may land on the previous local date.
  (.format date-formatter (.atOffset (.toInstant ts) ZoneOffset/UTC)))

;; When two observations share a metric and the highest id, max-key returns the later one in the
;; sequence.
(defn- latest-by-metric [observations]
  ;; Per metric, keep the observation with the highest id.
  (map #(apply max-key :id %) (vals (group-by :metric observations))))

(defn- observations->au-observations [observations]
  (vec (map (fn [{:keys [metric value]}] {:metric metric :value value}) observations)))

;; Groups observations for a set of entities (teams or components) by date.
;; Returns a seq of {:name :type :date :observations} entries.
(defn- group-entities-by-date
  [observations id->name unit-type]
  ;; Each unit and date pair becomes its own entry, so two teams observed on the same day give two
  ;; separate entries.
  (mapcat (fn [[unit-id unit-obs]]
            (map (fn [[date date-obs]]
                   {:name         (get id->name unit-id)
                    :type         unit-type
                    :date         date
                    :observations (observations->au-observations (latest-by-metric date-obs))})
                 (group-by #(timestamp->date-string (:created-at %)) unit-obs)))
          ;; Units whose id is missing from id->name get a nil :name.
          (group-by :analytical-unit-id observations)))

(defn dated-observations-from-db
  "Returns dated AU observations built from the observations DB.

   Each entry:
     {:date            \"yyyy-MM-dd\"
      :analytical-units [{:name \"MyProject\" :type :project    :observations [{:metric :average-code-health :value 8.3} ...]}
                         {:name \"B\" :type :team       :observations [...]}
                         {:name \"C\" :type :component  :observations [...]}]}

   Uses created_at of the observation row as the sample date."
  [db-spec account-id project-id]
  (let [;; Lookup of all AUs so names can be resolved by id
        all-aus                            (read/get-analytical-units-for-project db-spec account-id project-id)
        id->name                           (into {} (map (juxt :id :name) all-aus))
        all-obs                            (read/get-observations-for-project db-spec account-id project-id)
        by-type                            (group-by :analytical-unit-type all-obs)
        project                            (get by-type :project [])
        team                               (get by-type :team [])
        component                          (get by-type :component [])
        all-dates                          (sort (distinct (map #(timestamp->date-string (:created-at %))
                                                                ;; Dates are the union over all three unit types, so
                                                                ;; a day with only team data still gets an entry.
                                                                (concat project team component))))
        ;; Derive project name from id->name
        project-au-id                      (:analytical-unit-id (first project))
        project-name                       (get id->name project-au-id)
        project-by-date                    (group-by #(timestamp->date-string (:created-at %)) project)
        teams-by-date                      (group-by :date (group-entities-by-date team id->name :team))
        components-by-date                 (group-by :date (group-entities-by-date component id->name :component))]
    (mapv (fn [date]
            {:date date
             :analytical-units
             ;; A project entry is always placed first for each date, even when the project has no
             ;; observations that day; its :observations is then an empty vector.
             (concat [{:name         project-name
                       :type         :project
                       :observations (observations->au-observations
                                      (latest-by-metric (get project-by-date date [])))}]
                     (get teams-by-date date [])
                     (get components-by-date date []))})
          all-dates)))
