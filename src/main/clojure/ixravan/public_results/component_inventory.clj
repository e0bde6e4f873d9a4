;; The build function returns nil unless architectural transformations are configured and the
;; architectural hotspots CSV exists. When both hold, it loads four inputs: that CSV, the Code
;; Health trend, the file inventory rows and the component social data. It passes them to
;; build-from-results, which groups file rows by :component and indexes trend series by component
;; name. It then turns each hotspot row into one entry and sorts the entries by descending change
;; frequency, then by name. File rows with a nil :component feed the unmapped-files summary.
(ns ^{:doc "Builds the public component inventory from analysis artifacts: each
   architectural component's change frequency, Code Health, knowledge and team,
   together with counts of its files that are hotspots, uplift targets and
   off-boarding risks. Files that match no component aren't a component; the
   summary reports them instead.

   Commit-based metrics come from the architectural-level analyses, since
   summing file revisions would count a commit once per file it touches. Code
   Health comes from the same series as the Code Health summary and trend, so
   all endpoints agree on a component's score."}
  ixravan.public-results.component-inventory
  (:require [clojure.java.io :as io]
            [ixravan.analysis.paths :as paths]
            [ixravan.code-health.queries :as code-health-queries]
            [ixravan.public-results.code-health :as code-health]
            [ixravan.public-results.create-public-analysis-results :as public-results]
            [ixravan.public-results.file-knowledge :as file-knowledge]
            [ixravan.public-results.shared :as public-results.shared]
            [ixravan.util.csv :as csv]
            [ixravan.util.json :as json]
            [evolutionary-metrics.app.architectural-mapper :as arch-mapper]
            [evolutionary-metrics.trends.dates :as dates]
            [medley.core :as m]))

(defn- architectural-hotspot-rows
  [architectural-hotspots-csv-path]
  (->> (csv/slurp-csv architectural-hotspots-csv-path)
       ;; Revisions and code are cast to ints so they can be negated for sorting, summed and
       ;; emitted as numbers rather than CSV strings.
       (csv/cast-with {:revisions csv/->int
                       :code      csv/->int})
       ;; The catch-all "No Component" bucket never becomes an inventory entry; files outside every
       ;; component are reported only through the summary.
       (remove #(= "No Component" (:module %)))))

(defn- public-code-health
  [series metric]
  ;; The score comes from the series' newest point (peek on a vector, as the [] default is). A
  ;; missing or non-numeric value yields nil instead of a partial map.
  (let [value (get (peek series) metric)]
    (when (number? value)
      ;; assoc-some omits :trend entirely when metric-trend returns nil.
      (m/assoc-some {:value value
                     :classification (code-health-queries/classification-for value)}
                    :trend (code-health/metric-trend series metric)))))

(defn- last-modified
  "A component was last modified when its most recently modified file was."
  [files]
  ;; Dates are compared by sorting, so they must sort chronologically as given. ageMonths takes the
  ;; minimum, the youngest file; for example, ages 3 and 7 give 3.
  (let [modifications (keep :lastModified files)
        latest-date (last (sort (keep :date modifications)))
        ages (keep :ageMonths modifications)]
    ;; Nil when no file carries :lastModified, which includes a component with no file rows.
    (when (seq modifications)
      {:date latest-date
       :ageMonths (when (seq ages) (apply min ages))})))

(defn- uplift-target?
  [file]
  ;; Any non-nil type counts, whatever its value.
  (some? (get-in file [:upliftTarget :type])))

(defn- offboarding-risk?
  [file]
  ;; Returns the raw :isRisk value; filter counts any truthy one.
  (get-in file [:offboardingRisk :isRisk]))

(defn- file-counts
  [files]
  {:fileCount (count files)
   :hotspots (count (filter :isHotspot files))
   :upliftTargets (count (filter uplift-target? files))
   :offboardingRisks (count (filter offboarding-risk? files))})

(defn- public-component-inventory-row
  [{:keys [social-data series-by-component files-by-component]} {:keys [module revisions code]}]
  ;; The empty defaults let a component with no trend series or file rows still produce zero counts
  ;; and nil Code Health.
  (let [series (get series-by-component module [])
        files (get files-by-component module [])]
    (merge {:name module
            :changeFrequency revisions
            :linesOfCode code
            :averageCodeHealth (public-code-health series :averageCodeHealth)
            :hotspotCodeHealth (public-code-health series :hotspotCodeHealth)
            :knowledge (file-knowledge/knowledge-for social-data module)
            :team (file-knowledge/team-for social-data module)
            :lastModified (last-modified files)}
           ;; File counts are merged in at the top level; their keys don't overlap the ones above.
           (file-counts files))))

(defn- sum-of
  [k components]
  ;; Starting at 0 makes an empty component list sum to 0.
  (reduce + 0 (map k components)))

(def ^:private max-unmapped-folders 10)

(defn- top-unmapped-folders
  ;; Folders with the most unmapped files first, ties ordered by path.
  [unmapped-files]
  (->> (frequencies (keep :parentPath unmapped-files))
       ;; Negating the count sorts descending, with path breaking ties. For example, {"src/a" 5,
       ;; "lib" 5, "x" 2} orders as lib, src/a, x.
       (sort-by (fn [[path file-count]] [(- file-count) path]))
       ;; Only ten folders are listed, while the summary's fileCount still counts every unmapped
       ;; file, even those without :parentPath.
       (take max-unmapped-folders)
       (mapv (fn [[path file-count]] {:path path :fileCount file-count}))))

(defn- unmapped-files-summary
  "Files that match no component, and the folders holding most of them, to
   guide where new components would cover the most code."
  [unmapped-files]
  {:fileCount (count unmapped-files)
   :topFolders (top-unmapped-folders unmapped-files)})

(defn- component-inventory-summary
  [components unmapped-files]
  {:totalComponents (count components)
   :hotspots (sum-of :hotspots components)
   :upliftTargets (sum-of :upliftTargets components)
   :offboardingRisks (sum-of :offboardingRisks components)
   :unmappedFiles (unmapped-files-summary unmapped-files)})

(defn- sort-key-by-descending-change-frequency-then-name
  [{:keys [changeFrequency name]}]
  [(- changeFrequency) name])

(defn- series-by-component
  [code-health-trend]
  ;; If two components share a name, the later series overwrites the earlier.
  (into {} (map (juxt :componentName :series)) (:components code-health-trend)))

(defn build-from-results
  "Builds the public component inventory from pre-loaded analysis results:
   the architectural-level hotspot rows, the public Code Health trend, the
   public file inventory rows and the component-level social data."
  [{:keys [project time-now]}
   {:keys [architectural-hotspots code-health-trend files social-data]}]
  ;; group-by collects files with a nil :component under the nil key, which is exactly the unmapped
  ;; set handed to the summary.
  (let [files-by-component (group-by :component files)
        lookups {:social-data social-data
                 :series-by-component (series-by-component code-health-trend)
                 :files-by-component files-by-component}
        components (->> architectural-hotspots
                        (map (partial public-component-inventory-row lookups))
                        (sort-by sort-key-by-descending-change-frequency-then-name)
                        vec)]
    {:projectId (public-results.shared/project-id-for project)
     :asOf (dates/date-time->string time-now)
     :components components
     :summary (component-inventory-summary components (get files-by-component nil []))}))

(defn build
  "Builds the public component inventory, or nil when the project defines no
   architectural components."
  [{:keys [analysis-path-fn architectural-transformations] :as context}
   project observations file-inventory]
  (let [architectural-hotspots-path (analysis-path-fn paths/architectural-level-hotspots-csv)]
    ;; When either condition fails, nothing is read and the caller gets nil.
    (when (and (seq architectural-transformations)
               (.exists (io/file architectural-hotspots-path)))
      (build-from-results (assoc context :project project)
                          {:architectural-hotspots (architectural-hotspot-rows architectural-hotspots-path)
                           :code-health-trend (public-results/build-code-health-trend project observations)
                           :files (:files file-inventory)
                           :social-data (file-knowledge/read-component-social-data analysis-path-fn)}))))

(defn read-component-inventory
  "Reads the packaged public component inventory from disk, if present."
  [{:keys [analysis-path-fn]}]
  ;; Reads back the JSON stored at the public component inventory path rather than rebuilding it.
  (json/read-when-exists (analysis-path-fn paths/public-component-inventory-json)))
