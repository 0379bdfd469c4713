<%-- Fills an input's datalist from a Suggest* action (text/xml: suggestions/suggestion). --%>
<script>
function suggest(input, url) {
  var list = document.getElementById(input.getAttribute('list'));
  var x = new XMLHttpRequest();
  x.open('GET', url + '?word=' + encodeURIComponent(input.value));
  x.onload = function() {
    list.innerHTML = '';
    var s = x.responseXML ? x.responseXML.getElementsByTagName('suggestion') : [];
    for (var i = 0; i < s.length; i++) {
      var o = document.createElement('option'); o.value = s[i].textContent; list.appendChild(o);
    }
  };
  x.send();
}
</script>
