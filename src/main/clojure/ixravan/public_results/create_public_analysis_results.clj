;; Turns dated observations into the public Code Health trend. Each unit's observations become a
;; point of camelCase metrics, gathered into one project series and per-team and per-component
;; series.
(ns ixravan.public-results.create-public-analysis-results
  (:require [clojure.string :as str]
            [ixravan.public-results.shared :as shared]))

(defn- camel [metric]
  ;; For example, :code-health becomes :codeHealth.
  (keyword (str/replace (name metric) #"-(\w)" #(str/upper-case (second %)))))

(defn- point [date observations]
  ;; When a metric repeats within one unit and date, the later value wins.
  (into {:date date} (map (fn [{:keys [metric value]}] [(camel metric) value])) observations))

(defn- unit-series [observations unit-type]
  (->> (for [{:keys [date analytical-units]} observations
             {:keys [name type] :as unit} analytical-units
             :when (= unit-type type)]
         [name (point date (:observations unit))])
       ;; The sorted-map orders teams and components by name. Each series keeps the order of the
       ;; observations.
       (reduce (fn [acc [name p]] (update acc name (fnil conj []) p)) (sorted-map))))

(defn build-code-health-trend
  "The public Code Health trend from dated observations (as observation-history gives them): one
  series of metric points per date for the project, and one per team and component."
  [project observations]
  {:projectId (shared/project-id-for project)
   :series (vec (for [{:keys [date analytical-units]} observations
                      unit analytical-units :when (= :project (:type unit))]
                  ;; Only units of type :project go into the top-level series.
                  (point date (:observations unit))))
   :teams (mapv (fn [[name series]] {:teamName name :series series}) (unit-series observations :team))
   :components (mapv (fn [[name series]] {:componentName name :series series}) (unit-series observations :component))})
