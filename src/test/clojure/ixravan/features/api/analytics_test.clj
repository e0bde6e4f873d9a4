;; Drives the analytics routes through server/system and call with the admin token, on a database
;; emptied before each test. The seed data spans two accounts, so the tests check account isolation
;; along with areas, tags, metric queries, observation history and error codes.
(ns ixravan.features.api.analytics-test
  (:require [clojure.test :refer [deftest is testing use-fixtures]]
            [ixravan.features.analytics.analysis-queries.observation-history :as history]
            [ixravan.server :as server]
            [ixravan.test-system :refer [call db insert! settings with-empty-db]]))

(use-fixtures :each with-empty-db)

(def ^:private system (server/system settings))
(def ^:private admin "local-admin-token")

(defn- project-with-observations! []
  ;; Projects 1 and 2 belong to account 1 and project 3 to account 2. The ids follow insertion
  ;; order into the emptied database.
  (insert! :projects {:account_id 1 :name "shop"} {:account_id 1 :name "billing"} {:account_id 2 :name "other"})
  ;; Unit 1 is project 1 itself, unit 2 is its team Core, and unit 3 is the other account's
  ;; project. The tests refer to these ids directly.
  (insert! :analytical_units {:account_id 1 :project_id 1 :type "project" :name "shop"}
           {:account_id 1 :project_id 1 :type "team" :name "Core"}
           {:account_id 2 :project_id 3 :type "project" :name "other"})
  ;; Two code-health observations of unit 1 and one lines-of-code observation of the team give the
  ;; history three distinct dates.
  (insert! :observations
           {:analytical_unit_id 1 :metric "average-code-health" :value 8.1 :created_at (java.sql.Timestamp/valueOf "2026-11-01 10:00:00")}
           {:analytical_unit_id 1 :metric "average-code-health" :value 8.3 :created_at (java.sql.Timestamp/valueOf "2026-12-01 10:00:00")}
           {:analytical_unit_id 2 :metric "lines-of-code" :value 900 :created_at (java.sql.Timestamp/valueOf "2026-12-02 10:00:00")}))

(deftest areas-are-created-listed-renamed-assigned-and-deleted
  (project-with-observations!)
  (is (= {:status 201 :body {:id 1 :name "Retail" :parentAreaId nil}}
         (call system :post "/api/analytics/areas" admin {:name "Retail"})))
  (call system :post "/api/analytics/areas" admin {:name "Apps" :parentAreaId 1})
  ;; Descending by name puts Retail before Apps. With one area per page, the next page token is
  ;; "1".
  (is (= {:areas [{:id 1 :name "Retail" :parentAreaId nil}] :nextPageToken "1"}
         (:body (call system :get "/api/analytics/areas?sort=-name&pageSize=1" admin))))
  (is (= "Shops" (get-in (call system :patch "/api/analytics/areas/1" admin {:name "Shops"}) [:body :name])))
  (testing "only the account's projects are assigned"
    ;; Project 3 belongs to account 2, so only project 1 is assigned.
    (call system :post "/api/analytics/areas/1/projects" admin {:projectIds [1 3]})
    (is (= [1] (map :projectId (get-in (call system :post "/api/analytics/query/area/1" admin {}) [:body :analyticalUnits]))))
    (call system :delete "/api/analytics/areas/1/projects/1" admin)
    (is (empty? (get-in (call system :post "/api/analytics/query/area/1" admin {}) [:body :analyticalUnits]))))
  (is (= 200 (:status (call system :delete "/api/analytics/areas/2" admin))))
  (is (= ["Shops"] (map :name (:areas (:body (call system :get "/api/analytics/areas" admin)))))))

(deftest area-errors
  (testing "a non-admin may not create" (is (= 403 (:status (call system :post "/api/analytics/areas" "local-reader-token" {:name "X"})))))
  (testing "unknown area" (is (= 404 (:status (call system :get "/api/analytics/areas/99" admin)))))
  (testing "a body without name" (is (= 400 (:status (call system :post "/api/analytics/areas" admin {})))))
  (testing "a path id that is no int"
    ;; Path params are coerced before the handler runs. A failure names its location and the
    ;; offending key.
    (is (= {:status 400 :body {:in ["request" "path-params"] :errors {:areaId ["should be an int"]}}}
           (call system :get "/api/analytics/areas/abc" admin)))))

(deftest tags-are-assigned-to-a-project-and-its-units
  (project-with-observations!)
  (is (= 201 (:status (call system :post "/api/analytics/tags" admin {:name "critical"}))))
  (call system :post "/api/analytics/tags" admin {:name "legacy"})
  ;; Descending name order puts legacy first. Tag ids follow creation order: critical is 1 and
  ;; legacy is 2.
  (is (= ["legacy" "critical"] (map :name (:tags (:body (call system :get "/api/analytics/tags?sort=-name" admin))))))
  (call system :post "/api/analytics/projects/1/tags" admin {:tagIds [1 2]})
  ;; With ?team the tags go to that team's unit, so the project and Core keep separate lists.
  (call system :post "/api/analytics/projects/1/tags?team=Core" admin {:tagIds [2]})
  (is (= [2] (map :id (:tags (:body (call system :get "/api/analytics/projects/1/tags?team=Core" admin))))))
  (call system :delete "/api/analytics/projects/1/tags/1" admin)
  (is (= [2] (map :id (:tags (:body (call system :get "/api/analytics/projects/1/tags" admin))))))
  (call system :delete "/api/analytics/projects/1/tags?team=Core" admin)
  (is (empty? (:tags (:body (call system :get "/api/analytics/projects/1/tags?team=Core" admin)))))
  (testing "an unknown team or tag" 
    (is (= 404 (:status (call system :post "/api/analytics/projects/1/tags?team=Nope" admin {:tagIds [1]}))))
    ;; Tag 9 does not exist. The request fails as a whole, and the check below shows the project
    ;; still holds only tag 2.
    (is (= 404 (:status (call system :post "/api/analytics/projects/1/tags" admin {:tagIds [1 9]}))))
    (is (= [2] (map :id (:tags (:body (call system :get "/api/analytics/projects/1/tags" admin)))))))
  (call system :delete "/api/analytics/tags/2" admin)
  (is (= 404 (:status (call system :get "/api/analytics/tags/2" admin))))
  (is (= ["shop" "billing"] (map :name (:projects (:body (call system :get "/api/analytics/projects" admin)))))))

(deftest metrics-and-queries
  (project-with-observations!)
  (is (some #{"average-code-health"} (map :metric (:body (call system :get "/api/analytics/metrics" admin)))))
  ;; Only the later observation falls inside this window.
  (is (= [8.3] (map :value (get-in (call system :post "/api/analytics/query/analytical-unit/1" admin
                                         {:from "2026-11-15" :to "2026-12-31"})
                                   [:body :observations]))))
  (testing "to without from: the default window ending at to"
    ;; The to date becomes the following midnight and from lies 90 days before it, so only the
    ;; earlier observation is inside.
    (is (= ["2026-09-02T00:00:00Z" "2026-12-01T00:00:00Z" [8.1]]
           ((juxt :from :to #(map :value (:observations %)))
            (:body (call system :post "/api/analytics/query/analytical-unit/1" admin {:to "2026-11-30"}))))))
  (testing "from after to" (is (= 400 (:status (call system :post "/api/analytics/query/analytical-unit/1" admin
                                                      {:from "2026-12-31" :to "2026-11-15"})))))
  ;; Unit 3 belongs to account 2, so it is reported as not found rather than forbidden.
  (testing "another account's unit" (is (= 404 (:status (call system :post "/api/analytics/query/analytical-unit/3" admin {}))))))

(deftest observation-history-has-one-entry-per-date
  (project-with-observations!)
  ;; The project unit appears on every date, with an empty list where it has no observation. The
  ;; team appears only on its own date and carries that date. The integer value comes back as a
  ;; double.
  (is (= [{:date "2026-11-01" :analytical-units [{:name "shop" :type :project :observations [{:metric :average-code-health :value 8.1}]}]}
          {:date "2026-12-01" :analytical-units [{:name "shop" :type :project :observations [{:metric :average-code-health :value 8.3}]}]}
          {:date "2026-12-02" :analytical-units [{:name "shop" :type :project :observations []}
                                                 {:name "Core" :type :team :date "2026-12-02"
                                                  :observations [{:metric :lines-of-code :value 900.0}]}]}]
         (history/dated-observations-from-db db 1 1))))
