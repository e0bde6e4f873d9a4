;; Exercises the PR and MCP safeguard routes. PR figures come from the delta results copied by
;; results-dir!, and MCP figures come from events inserted into the database. The clock is fixed
;; per test so that period windows are reproducible.
(ns ixravan.features.api-reborn.safeguards.safeguards-test
  (:require [clojure.test :refer [deftest is testing use-fixtures]]
            [ixravan.analysis-results :refer [results-dir!]]
            [ixravan.features.api-reborn.safeguards.mcp :as mcp]
            [ixravan.features.api-reborn.safeguards.pr :as pr]
            [ixravan.server :as server]
            [ixravan.test-system :refer [call insert! settings with-empty-db]])
  (:import (java.time Clock Instant ZoneOffset)))

(def ^:private admin "local-admin-token")

(use-fixtures :each with-empty-db
  ;; Anything in mcp that reads *clock* sees this fixed instant during each test.
  (fn [test] (binding [mcp/*clock* (Clock/fixed (Instant/parse "2026-12-24T12:00:00Z") ZoneOffset/UTC)] (test))))

(defn- system []
  (server/system (-> settings
                     ;; Adds an account 1 author with no events, who then shows up in user lists
                     ;; and the not-adopted cohort.
                     (assoc :results-dir (results-dir!))
                     (update-in [:active-authors 1] conj {:identity "idle@example.com" :name "Ida Idle" :team "Web"}))))

(deftest pr-insights-and-outcomes-from-the-delta-results
  (let [system (system)]
    (is (= {:summary {:totalPrAnalyses 14 :findingsDetected 9 :findingsFixed 6 :findingsIgnored 2 :findingsSuppressed 1}
            :interpretation {:netChange 2 :status "degrading"}}
           ;; Both expectations match detected minus fixed minus suppressed: 9-6-1 gives 2 here,
           ;; and 2-1-1 gives 0 for the PR below.
           (select-keys (:body (call system :get "/api/projects/1/safeguards/pr/insights?from=2026-11-01&to=2026-12-31" admin))
                        [:summary :interpretation])))
    (is (= ["2026-12"] (map :month (:monthlyTrends (:body (call system :get "/api/projects/1/safeguards/pr/insights?from=2026-12-05&to=2026-12-31" admin))))))
    (is (= {:page 2 :maxPages 2 :outcomes [{:prId "PR#8" :analysisDate "2026-12-12T09:00:00Z" :repository "shop" :authors ["bob" "cy"]
                                           :statistics {:findingsDetected 2 :findingsFixed 1 :findingsIgnored 0 :findingsSuppressed 1}
                                           :interpretation {:netChange 0 :status "resolved"}}]}
           ;; With one outcome per page the window holds two PRs, so page 2 is the last and page 3
           ;; answers 404 below.
           (:body (call system :get "/api/projects/1/safeguards/pr/outcomes?from=2026-12-01&to=2026-12-31&pageSize=1&page=2" admin))))
    ;; The CSV is a header row followed by one row per PR, with authors joined by semicolons.
    (is (= [["Pull Request" "Date" "Detected" "Fixed" "Ignored" "Suppressed" "Authors"]
            ["PR#7" "2026-12-10T09:00:00Z" 3 2 1 0 "ada"]
            ["PR#8" "2026-12-12T09:00:00Z" 2 1 0 1 "bob;cy"]]
           (pr/outcome-pr->csv system 1 1)))
    (testing "errors"
      (is (= 404 (:status (call system :get "/api/projects/1/safeguards/pr/outcomes?from=2026-12-01&to=2026-12-31&pageSize=1&page=3" admin))))
      ;; Dates must be yyyy-MM-dd, and any other format gets 400.
      (is (= 400 (:status (call system :get "/api/projects/1/safeguards/pr/insights?from=12/01/2026" admin))))
      (is (= 403 (:status (call system :get "/api/projects/1/safeguards/pr/insights" "local-reader-token")))))
    (testing "a project without analysis"
      ;; A project without analysis gets zero counts rather than an error.
      (is (= 0 (get-in (call system :get "/api/projects/2/safeguards/pr/insights" admin) [:body :summary :totalPrAnalyses]))))))

(defn- events! []
  ;; In account 1, project 1, two users each review one file twice, once with a rising score and
  ;; once with a falling one. An identity-only score event goes to project 2, and one event in
  ;; account 2 must stay out of account 1's figures.
  (insert! :events
           {:account_id 1 :project_id 1 :user_id 1 :user_identity "admin@example.com" :event_type "mcp-code-health-review"
            :event_data "{\"instance-id\":\"i1\",\"score\":5.0,\"file-hash\":\"f1\",\"version\":\"MCP-1.2.0\"}" :created_at (java.sql.Timestamp/valueOf "2026-12-01 10:00:00")}
           {:account_id 1 :project_id 1 :user_id 1 :user_identity "admin@example.com" :event_type "mcp-code-health-review"
            :event_data "{\"instance-id\":\"i1\",\"score\":7.5,\"file-hash\":\"f1\",\"version\":\"MCP-1.3.0\"}" :created_at (java.sql.Timestamp/valueOf "2026-12-20 10:00:00")}
           {:account_id 1 :project_id 1 :user_id 2 :user_identity "reader@example.com" :event_type "mcp-code-health-review"
            :event_data "{\"instance-id\":\"i2\",\"score\":8.0,\"file-hash\":\"f3\"}" :created_at (java.sql.Timestamp/valueOf "2026-12-05 10:00:00")}
           {:account_id 1 :project_id 1 :user_id 2 :user_identity "reader@example.com" :event_type "mcp-code-health-review"
            :event_data "{\"instance-id\":\"i2\",\"score\":6.0,\"file-hash\":\"f3\"}" :created_at (java.sql.Timestamp/valueOf "2026-12-06 10:00:00")}
           {:account_id 1 :project_id 2 :user_identity "dev@example.com" :event_type "mcp-code-health-score"
            :event_data "{\"score\":4.0,\"file-hash\":\"f4\"}" :created_at (java.sql.Timestamp/valueOf "2026-12-15 10:00:00")}
           {:account_id 2 :project_id 9 :user_id 9 :user_identity "x@other.com" :event_type "mcp-code-health-review"
            :event_data "{\"score\":3.0,\"file-hash\":\"z\"}" :created_at (java.sql.Timestamp/valueOf "2026-12-15 10:00:00")}))

(deftest mcp-insights-for-me-the-account-and-a-project
  (events!)
  (let [system (system)
        summary #(:summary (:body (call system :get % admin)))]
    ;; The admin's two rising reviews of one file make one uplift from one instance. Versions are
    ;; reported without their prefix, with one active install each.
    (is (= {:numberOfSafeguardChecks 2 :numberOfUplifts 1 :numberOfInstallations 1 :versions [{:version "1.2.0" :numberOfActiveInstalls 1} {:version "1.3.0" :numberOfActiveInstalls 1}]}
           (select-keys (summary "/api/safeguards/mcp/insights/me") [:numberOfSafeguardChecks :numberOfUplifts :numberOfInstallations :versions])))
    ;; Only account 1's five events and three users count here, and account 2's event is left out.
    (is (= {:numberOfSafeguardChecks 5 :numberOfUsers 3 :numberOfDegradationsPrevented 1}
           (select-keys (summary "/api/safeguards/mcp/insights") [:numberOfSafeguardChecks :numberOfUsers :numberOfDegradationsPrevented])))
    ;; Excluding the project 2 event leaves four checks.
    (is (= 4 (:numberOfSafeguardChecks (summary "/api/projects/1/safeguards/mcp/insights"))))
    (let [{:keys [meta selectedPeriod previousPeriod]} (:body (call system :get "/api/safeguards/mcp/insights?period=weekly&through=2026-12-20" admin))]
      ;; The selected period is the seven days ending at through, and the previous period is the
      ;; seven days before that.
      (is (= ["weekly" "2026-12-14" "2026-12-20" "2026-12-07" "2026-12-13"]
             [(:period meta) (:from selectedPeriod) (:to selectedPeriod) (:from previousPeriod) (:to previousPeriod)]))
      ;; Two account events fall in the selected week and none fall in the week before.
      (is (= [2 0] (map (comp :numberOfSafeguardChecks :summary) [selectedPeriod previousPeriod]))))
    ;; A monthly period is the 30 days ending at through, not a calendar month.
    (is (= ["2026-11-21" "2026-12-20"]
           ((juxt :from :to) (:selectedPeriod (:body (call system :get "/api/projects/1/safeguards/mcp/insights?period=monthly&through=2026-12-20" admin))))))))

(deftest mcp-outcomes-page-through-the-events
  (events!)
  (let [system (system)
        outcomes #(:body (call system :get % admin))]
    ;; Outcomes come newest first. The admin's two events make two pages of one, and page 1 holds
    ;; the later event.
    (is (= {:page 1 :maxPages 2 :timestamps ["2026-12-20T10:00:00Z"]}
           (let [{:keys [page maxPages outcomes]} (outcomes "/api/safeguards/mcp/outcomes/me?pageSize=1")]
             {:page page :maxPages maxPages :timestamps (map :timestamp outcomes)})))
    (is (= 5 (count (:outcomes (outcomes "/api/safeguards/mcp/outcomes")))))
    (is (= 4 (count (:outcomes (outcomes "/api/projects/1/safeguards/mcp/outcomes")))))
    ;; Four project events make two pages of two, so page 3 is out of range and answers 404.
    (is (= 404 (:status (call system :get "/api/projects/1/safeguards/mcp/outcomes?pageSize=2&page=3" admin))))
    (is (= 403 (:status (call system :get "/api/safeguards/mcp/outcomes" "local-reader-token"))))))

(deftest mcp-users-page-sort-and-group-into-cohorts
  (events!)
  (let [system (system)
        users #(:body (call system :get % admin))]
    ;; Active authors without project 1 events are listed too, and they sort last by check count.
    (is (= ["admin@example.com" "reader@example.com" "dev@example.com" "idle@example.com"]
           (map :identity (:users (users "/api/projects/1/safeguards/mcp/users?sortBy=numberOfSafeguardChecks&sortOrder=desc")))))
    ;; Users with events in project 1 count as adopted, and the two without count as not adopted.
    (is (= {:adopted 2 :notAdopted 2} (:cohorts (users "/api/projects/1/safeguards/mcp/users"))))
    (is (= [["dev@example.com" "Dan Dev" "Web"] ["idle@example.com" "Ida Idle" "Web"]]
           ;; Names and teams of users without events come from the active-authors settings.
           (map (juxt :identity :name :team) (:users (users "/api/projects/1/safeguards/mcp/users?cohort=not-adopted&sortBy=name")))))
    (let [{:keys [maxPages] [user] :users} (users "/api/safeguards/mcp/users?sortBy=name&pageSize=1")]
      ;; The account-wide list holds three users at one per page, and name order puts the admin
      ;; first.
      (is (= [3 "Ada Admin"] [maxPages (:name user)])))
    (is (= 400 (:status (call system :get "/api/safeguards/mcp/users?sortBy=shoeSize" admin))))
    (testing "an identity-only user with capitals keeps her event dates"
      (insert! :events
               {:account_id 1 :project_id 1 :user_identity "Eve@Example.com" :event_type "mcp-code-health-score"
                :event_data "{\"score\":4.0,\"file-hash\":\"f5\"}" :created_at (java.sql.Timestamp/valueOf "2026-12-02 10:00:00")}
               {:account_id 1 :project_id 1 :user_identity "Eve@Example.com" :event_type "mcp-code-health-score"
                :event_data "{\"score\":5.0,\"file-hash\":\"f5\"}" :created_at (java.sql.Timestamp/valueOf "2026-12-22 10:00:00")})
      ;; The identity keeps its capitals, and its first and last dates come from its two events.
      ;; Its later event puts it first in descending lastEventDate order.
      (is (= ["Eve@Example.com" "2026-12-02" "2026-12-22"]
             ((juxt :identity :firstEventDate :lastEventDate)
              (first (:users (users "/api/projects/1/safeguards/mcp/users?sortBy=lastEventDate&sortOrder=desc")))))))))
