;; Tests the builders of the public results against the analysis results found through
;; results-dir!, with the database emptied before each test. The builders covered are alerts from
;; code-health trends and rising hotspots, the folder inventory, the component inventory, per-file
;; knowledge and team data, and the code-health series and trend of a single file. Every builder
;; gets the map from context, whose fixed :time-now keeps derived values such as asOf and ageMonths
;; the same whenever the tests run.
(ns ixravan.public-results.builders-test
  (:require [clj-time.core :as t]
            [clojure.test :refer [deftest is use-fixtures]]
            [ixravan.analysis-results :refer [path-fn results-dir!]]
            [ixravan.public-results.alerts :as alerts]
            [ixravan.public-results.component-inventory :as component-inventory]
            [ixravan.public-results.file-code-health-trend :as file-trend]
            [ixravan.public-results.file-knowledge :as file-knowledge]
            [ixravan.public-results.folder-inventory :as folder-inventory]
            [ixravan.test-system :refer [with-empty-db]]))

(use-fixtures :each with-empty-db)

;; The fixed :time-now is what asOf and the series dates below are derived from.
(defn- context [] {:analysis-path-fn (path-fn (results-dir!)) :time-now (t/date-time 2026 12 24)})

(deftest builds-alerts-from-trend-recommendations-and-rising-hotspots
  (is (= [["code-health-decline" "2 files decline in Code Health"]
          ["code-health-predicted-decline" "Prediction: 1 file is likely to decline in Code Health"]
          ["rising-hotspots-code-health-issues" "1 file climbs on the hotspot ranking, and that file is an unhealthy hotspot. Investigate and Supervise to ensure it isn't a growing concern."]]
         (map (juxt :detailsRef :description) (:alerts (alerts/build-alerts (context)))))))

(deftest builds-the-folder-inventory-breadth-first
  ;; Top-level folders come first, then their children, and each child carries its parent's path as
  ;; :parentPath.
  (is (= {:projectId 7 :asOf "2026-12-24T00:00:00Z"
          :folders [{:name "doc" :path "doc"} {:name "src" :path "src"} {:name "shop" :path "src/shop" :parentPath "src"}]}
         (folder-inventory/build (context) {:id 7}))))

(deftest builds-the-component-inventory
  ;; Only the file mapped to Checkout counts toward the component. The file with a nil component is
  ;; reported among the unmapped files, grouped under its folder.
  (let [ctx (assoc (context) :architectural-transformations [{:pattern "src/shop" :transformation "Checkout"}])
        files {:files [{:path "src/shop/cart.clj" :component "Checkout" :isHotspot true}
                       {:path "src/shop/pay.clj" :component nil :parentPath "src/shop"}]}
        observations [{:date "2026-11-01" :analytical-units [{:name "Checkout" :type :component :observations [{:metric :average-code-health :value 7.0}]}]}
                      {:date "2026-12-01" :analytical-units [{:name "Checkout" :type :component :observations [{:metric :average-code-health :value 7.5}]}]}]
        {[checkout] :components :keys [summary]} (component-inventory/build ctx {:id 1} observations files)]
    ;; The average 7.5 is the latest observation, and the trend change 0.5 is its difference from
    ;; the earlier 7.0.
    (is (= {:name "Checkout" :changeFrequency 40 :linesOfCode 300 :fileCount 1 :hotspots 1
            :averageCodeHealth {:value 7.5 :classification "problematic" :trend {:direction "improving" :change 0.5}}
            :team {:mainTeam {:name "Core" :ownership 0.9} :authorCount 2}}
           (select-keys checkout [:name :changeFrequency :linesOfCode :fileCount :hotspots :averageCodeHealth :team])))
    (is (= {:fileCount 1 :topFolders [{:path "src/shop" :fileCount 1}]} (:unmappedFiles summary)))
    ;; Without architectural transformations no component inventory is built, and the builder gives
    ;; nil.
    (is (nil? (component-inventory/build (dissoc ctx :architectural-transformations) {:id 1} observations files)))))

(deftest reads-file-knowledge-team-and-last-modification
  (let [social (file-knowledge/read-social-data (:analysis-path-fn (context)))]
    (is (= {:mainAuthor {:name "Ada" :ownership 0.7 :linesAdded 120 :isActive true}
            :formerContributorShare nil
            :authorCount 2
            :contributors [{:name "Ada" :ownership 0.7 :isActive true} {:name "Bob" :ownership 0.3 :isActive false}]}
           (file-knowledge/knowledge-for social "src/shop/cart.clj")))
    (is (= {:mainTeam nil :authorCount 1} (file-knowledge/team-for social "src/shop/cart.clj")))
    (is (= {:date "2026-12-01" :ageMonths 0} (file-knowledge/last-modified-for social "src/shop/cart.clj")))
    ;; A path absent from the social data gives nil rather than an empty map.
    (is (nil? (file-knowledge/knowledge-for social "src/none.clj")))))

(deftest file-code-health-series-and-trend
  (let [now (t/date-time 2026 12 24)
        declining {:year 9.0 :month 8.0 :now 6.5}
        series (file-trend/series now declining)]
    (is (= [{:date "2025-12-24" :value 9.0} {:date "2026-11-24" :value 8.0} {:date "2026-12-24" :value 6.5}] series))
    (is (= {:direction "declining" :pace "fast"} (file-trend/trend declining series)))
    (is (= {:direction "improving" :pace "slow"} (file-trend/trend {:month 12.0 :now 8.0} (file-trend/series now {:year 7.0 :month 12.0 :now 8.0}))))
    (is (= {:direction "declining" :pace "slow"} (file-trend/trend {:year 9.0 :month 8.0} (file-trend/series now {:year 9.0 :month 8.0}))))
    ;; With only a current value there is nothing to compare against, so no trend is given.
    (is (nil? (file-trend/trend {:now 8.0} (file-trend/series now {:now 8.0}))))))
