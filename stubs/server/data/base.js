var Zx={rv:function(a){a.reverse()},
sp:function(a,b){a.splice(0,b)},
sw:function(a,b){var c=a[0];a[0]=a[b%a.length];a[b%a.length]=c}};
Qy=function(a){a=a.split("");Zx.sw(a,3);Zx.rv(a,1);Zx.sp(a,2);return a.join("")};
