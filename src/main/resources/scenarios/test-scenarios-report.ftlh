<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>Test scenarios of ${projectKey}</title>
<style>
body { font-family: sans-serif; }
table { border-collapse: collapse; margin-bottom: 1em; }
td, th { border: 1px solid #ccc; padding: 4px 8px; text-align: left; }
.SUCCESS { color: #2a7a2a; } .WARNING { color: #b07800; } .FAILED, .ABORTED { color: #b00020; }
</style>
</head>
<body>
<h1>Test scenarios of ${projectKey}</h1>
<p>Status: <span class="${status}">${status}</span><#if bundleId?has_content> &mdash; bundle ${bundleId}</#if></p>
<p>Generated on ${generatedOn}<#if nodeId?has_content> on node ${nodeId}</#if><#if userName?has_content> for ${userName}</#if></p>
<#list scenarios as s>
<h2>${s.name} (${s.id}): <span class="${s.outcome}">${s.outcome}</span></h2>
<#if s.runId?has_content><p>Run ${s.runId}, started ${s.start}</p></#if>
<#if s.steps?has_content>
<table>
<tr><th>Step</th><th>Type</th><th>Outcome</th><th>Message</th></tr>
<#list s.steps as st>
<tr><td>${st.id}</td><td>${st.type}</td><td class="${st.outcome}">${st.outcome}</td><td>${st.message}</td></tr>
</#list>
</table>
</#if>
<#else>
<p>No test scenario in this project.</p>
</#list>
</body>
</html>
