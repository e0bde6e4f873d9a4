;; Defines each warning kind as a plain map of display name, priority, category and explanation;
;; the Code Health decline warning has priority 1.
(ns ixravan.analysis.analysis-warning-types
  "The kinds of warnings an analysis raises.")

(def code-health-decline-warning
  {:name "Code Health Decline"
   :prio 1
   :category "warning"
   :explanation "The Code Health of these files has declined over the last month or year, which makes them harder and more expensive to change."})
