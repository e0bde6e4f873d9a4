;; Runs the per-project quality routes against the hand-made analysis results, with a separate
;; results directory for each system. The alerts file is generated before the system is built.
;; Inventory files are written mid-test, which shows those routes read them at request time.
(ns ixravan.features.api-reborn.routes.quality-test
  (:require [cheshire.core :as json]
            [clojure.test :refer [deftest is testing use-fixtures]]
            [ixravan.analysis-results :refer [path-fn results-dir!]]
            [ixravan.public-results.alerts :as alerts]
            [ixravan.server :as server]
            [ixravan.test-system :refer [call settings with-empty-db]]))

(use-fixtures :each with-empty-db)

(def ^:private admin "local-admin-token")

(defn- system-with-analysis []
  (let [dir (results-dir!)
        path (path-fn dir)]
    ;; build-alerts computes the alerts from the copied results through the same path fn that the
    ;; routes use.
    (spit (path "public-code-health-alerts.json") (json/generate-string (alerts/build-alerts {:analysis-path-fn path})))
    (server/system (assoc settings :results-dir dir))))

(defn- quality [system uri] (call system :get (str "/api/projects/1/quality" uri) admin))

(deftest serves-the-latest-analysis-results
  (let [system (system-with-analysis)]
    (is (= {:projectId 1 :averageCodeHealth {:value 7.9} :teams [{:name "Core"}] :components [{:name "Checkout"}]
            :languages [{:name "Clojure" :fileCount 2 :linesOfCode 340}]}
           (:body (quality system "/code-health"))))
    (is (= {:healthy 9.0 :unhealthy 4.0} (:body (quality system "/code-health/benchmarks"))))
    (is (= 3 (count (:alerts (:body (quality system "/code-health/alerts"))))))
    (is (= [{:name "src/shop/cart.clj" :year 9.1 :month 8.0 :now 6.5 :delta -1.5}
            {:name "src/shop/pay.clj" :year 7.0 :month 6.4 :now 6.2 :delta -0.8}]
           (:body (quality system "/code-health/alerts/code-health-decline"))))
    (is (= [{:name "src/shop/cart.clj" :year 9.1 :month 8.0 :now 6.5}]
           (:body (quality system "/code-health/alerts/code-health-predicted-decline"))))
    (is (= [{:name "src/shop/pay.clj" :year 7.0 :month 6.4 :now 6.2 :commitFrequencyIncrease 12}]
           (:body (quality system "/code-health/alerts/rising-hotspots-code-health-issues"))))
    ;; The review score equals the file's current value in the decline alert above.
    (is (= 6.5 (:score (:body (quality system "/files/code-health-review?path=src/shop/cart.clj")))))
    ;; Both sort orders put cart.clj first when one file is shown per page.
    (is (= ["src/shop/cart.clj"] (map :path (:files (:body (quality system "/files/inventory?sort=-changeFrequency&pageSize=1"))))))
    (is (= ["src/shop/cart.clj"] (map :path (:files (:body (quality system "/files/inventory?sort=path&pageSize=1")))))) 
    (is (= [{:title "Split checkout" :kind "refactoring"}]
           (:recommendations (:body (quality system "/hotspots/recommendations?path=src/shop/cart.clj")))))
    ;; from keeps only series points on or after it, here a single point with 35 commits.
    (is (= [35] (map :commits (:series (:body (quality system "/commit-activity?from=2026-11-15")))))))
  (testing "no such review" (is (= 404 (:status (quality (system-with-analysis) "/files/code-health-review?path=src/x.clj"))))))

(deftest code-health-trend
  (let [system (system-with-analysis)]
    ;; A leading minus sorts descending, so the newer value comes first.
    (is (= [8.3 8.1] (map :averageCodeHealth (:series (:body (quality system "/code-health/trend?sort=-date"))))))
    (is (= [8.3] (map :averageCodeHealth (:series (:body (quality system "/code-health/trend?from=2026-11-15"))))))
    ;; type and name select a team's own trend instead of the project average.
    (is (= [7.0] (map :averageCodeHealth (:series (:body (quality system "/code-health/trend?type=team&name=Core"))))))
    (testing "a type without a name, an unknown name, from after to"
      ;; A type without a name, a name absent from the results, and from after to are each answered
      ;; with 400.
      (is (= 400 (:status (quality system "/code-health/trend?type=team"))))
      (is (= 400 (:status (quality system "/code-health/trend?type=team&name=Nope"))))
      (is (= 400 (:status (quality system "/code-health/trend?from=2026-12-15&to=2026-11-01")))))))

(deftest inventories
  (let [system (system-with-analysis)
        path (path-fn (get-in system [:settings :results-dir]))]
    ;; No folder inventory has been written yet, so the route answers 404.
    (is (= 404 (:status (quality system "/folders/inventory"))))
    (spit (path "public-folder-inventory.json") (json/generate-string {:folders [{:path "a"} {:path "b"} {:path "c"}]}))
    ;; The page token counts items already passed. With three folders and a page size of 2, token 2
    ;; leaves only the third.
    (is (= {:folders [{:path "c"}]} (:body (quality system "/folders/inventory?pageSize=2&pageToken=2"))))
    (spit (path "public-component-inventory.json") (json/generate-string {:components [{:name "B"} {:name "A"}]}))
    (is (= ["A" "B"] (map :name (:components (:body (quality system "/components/inventory?sort=name"))))))))

(deftest quality-errors
  (let [system (system-with-analysis)]
    ;; Project 2's only analysis failed, so it has no latest successful results.
    (testing "a project without a successful analysis" (is (= 404 (:status (call system :get "/api/projects/2/quality/code-health" admin)))))
    (testing "file paths outside the repository"
      ;; Paths that climb out with .. or start at the root are refused.
      (is (= 400 (:status (quality system "/files/code-health-review?path=../etc/passwd"))))
      (is (= 400 (:status (quality system "/hotspots/recommendations?path=/etc/passwd")))))
    ;; The reader gets 403 where the admin gets 404, so access is checked before the missing
    ;; results are noticed.
    (testing "another project's results" (is (= 403 (:status (call system :get "/api/projects/2/quality/code-health" "local-reader-token")))))))

(deftest engineering-outcomes
  ;; A plain system suffices here, because this route works from its query parameters alone.
  (let [system (server/system settings)
        outcome #(call system :get (str "/api/quality/engineering-outcomes?" %) admin)]
    (is (= {:baselinePct 40.0 :targetPct {:low 19.534883720930235 :expected 26.04651162790698 :high 32.55813953488372}}
           (:unplannedWork (:body (outcome "baseline=5&target=8&initialUnplannedWorkPct=40")))))
    ;; A zero baseline and a missing target are both rejected.
    (is (= 400 (:status (outcome "baseline=0&target=8"))))
    (is (= 400 (:status (outcome "baseline=5"))))))
