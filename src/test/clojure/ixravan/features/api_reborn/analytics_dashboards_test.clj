;; Checks that /api/analytics/dashboards and /api/dashboards share one store, including soft delete
;; and restore. It also checks that both groups answer 404 when the panorama-user-dashboards flag
;; excludes the account.
(ns ixravan.features.api-reborn.analytics-dashboards-test
  (:require [clojure.test :refer [deftest is testing use-fixtures]]
            [ixravan.server :as server]
            [ixravan.test-system :refer [call settings with-empty-db]]))

(use-fixtures :each with-empty-db)

(def ^:private system (server/system settings))
(def ^:private admin "local-admin-token")

(defn- listed [uri] (map :id (:dashboards (:body (call system :get uri admin)))))

(deftest a-dashboard-from-a-template-lives-through-both-route-groups
  (let [template (first (:templates (:body (call system :get "/api/analytics/dashboard-templates" admin))))
        {:keys [status body]} (call system :post "/api/analytics/dashboards" admin {:templateId (:id template)})]
    (is (= 201 status))
    ;; The template's name and layout are copied, and the creating admin, user 1, becomes owner.
    (is (= [(:name template) (:layout template) 1] ((juxt :name :layout :ownerId) body))))
  (call system :post "/api/dashboards" admin {:name "Mine" :layout []})
  (is (= [1 2] (listed "/api/analytics/dashboards")))
  ;; The reader owns none of these dashboards, so owner=true lists nothing for that token.
  (is (= [] (map :id (:dashboards (:body (call system :get "/api/dashboards?owner=true" "local-reader-token"))))))
  (is (= "Renamed" (get-in (call system :patch "/api/dashboards/1" admin {:name "Renamed"}) [:body :name])))
  (is (= "Renamed" (get-in (call system :get "/api/analytics/dashboards/1" admin) [:body :name])))
  (is (= {:success true} (:body (call system :delete "/api/analytics/dashboards/1" admin))))
  (is (= [2] (listed "/api/dashboards")))
  ;; A deleted dashboard leaves the lists and answers 404, yet restore brings id 1 back.
  (is (= 404 (:status (call system :get "/api/dashboards/1" admin))))
  (is (= 200 (:status (call system :post "/api/dashboards/1/restore" admin))))
  (is (= [1 2] (listed "/api/dashboards"))))

(deftest dashboard-errors
  (testing "a non-admin may not create"
    (is (= 403 (:status (call system :post "/api/dashboards" "local-reader-token" {:templateId "codebase-size"})))))
  (testing "unknown template" (is (= 400 (:status (call system :post "/api/dashboards" admin {:templateId "nope"})))))
  (testing "unknown dashboard" (is (= 404 (:status (call system :patch "/api/analytics/dashboards/42" admin {:name "x"})))))
  (testing "the flag off for the account"
    ;; The flag is limited to account 2, so the admin's account gets 404 from both route groups.
    (let [off (server/system (assoc-in settings [:flags :panorama-user-dashboards] {:accounts #{2}}))]
      (is (= 404 (:status (call off :get "/api/dashboards" admin))))
      (is (= 404 (:status (call off :post "/api/analytics/dashboards" admin {:templateId "codebase-size"})))))))
